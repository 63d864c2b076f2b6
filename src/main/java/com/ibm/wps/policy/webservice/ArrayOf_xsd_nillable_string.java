/*
 * Wraps a string array for JSR-172 SOAP calls. populateTypeMap registers its XML schema type once
 * per type map, serialize turns an instance into a one-slot Object array holding the strings, and
 * deserialize reads that same shape back.
 */
package com.ibm.wps.policy.webservice;

import java.util.Hashtable;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * 
 * Array wrapper for nillable strings
 * 
 */
public class ArrayOf_xsd_nillable_string {

	private String[] string;

	public String[] getString()
	{
		return (this.string);
	}

	public void setString(String[] string)
	{
		this.string = string;
	}

	public String getString(int index)
	{
		return this.string[index];
	}

	public void setString(int index, String value)
	{
		this.string[index] = value;
	}

	/**
	 * Returns the type cached under the fixed key when typeMap has it. Otherwise it builds a type
	 * with one nillable "string" element, minOccurs 0 and maxOccurs -1 (unbounded), and stores it.
	 * A null typeMap yields a fresh type that is not kept.
	 */
	public static Type populateTypeMap(QName bindingType, Hashtable typeMap) {
		if (typeMap == null)
			typeMap = new Hashtable();
		
		String typeName = "com_ibm_wps_policy_webservice_ArrayOf_xsd_nillable_string";
		
		if (typeMap.containsKey(typeName))
			return (Type) typeMap.get(typeName);
		
		ComplexType ct = new ComplexType();
		ct.elements = new Element[1];
		
		QName qn = new QName("", "string");
		Type type = Type.STRING;
		Element el = new Element(qn, type, 0, -1, true);
		ct.elements[0] = el;
		
		typeMap.put(typeName, ct);
		return ct;
	}

	/**
	 * Set only while serialize builds its result; finding it already set there throws instead.
	 */
	private boolean recursionCheck = false;

	public Object serialize() throws JAXRPCException {
		if (this.recursionCheck)
			throw new JAXRPCException("An instance of " + this.getClass().getName() +
									" exists in a circular reference.  Serialization of this instance will fail.");

		this.recursionCheck = true;
		Object[] result = {this.getString()};
		this.recursionCheck = false;
		
		return result;
	}

	public void deserialize(Object data) {
		Object[] dataArray = (Object[]) data;
		
		if (dataArray != null && dataArray.length == 1)
		{
			this.setString((String[]) dataArray[0]);
			
		}
	}
	
	
}
