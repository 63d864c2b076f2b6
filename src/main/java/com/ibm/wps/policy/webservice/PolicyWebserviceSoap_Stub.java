/*
 * Client stub that calls the getPVSesByTarget SOAP operation through the JSR-172 Operation API.
 * The request and response element descriptors are built on the first call and cached in typeMap,
 * which ArrayOf_xsd_nillable_string.populateTypeMap also fills. The properties table holds
 * defaults from the constructor plus values passed through _setProperty, whose names are limited
 * to propertyNames. Every call copies the whole table onto a fresh Operation before invoking it,
 * then wraps the first response value.
 */
package com.ibm.wps.policy.webservice;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.xml.rpc.ComplexType;
import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.Operation;
import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;

/**
 * SOAP client stub for the PolicyWebservice interface.
 */

public class PolicyWebserviceSoap_Stub implements Stub, PolicyWebservice {


    public PolicyWebserviceSoap_Stub()

    
        {
	
		properties.put("javax.xml.rpc.service.endpoint.address", ""); 
		
		// The handler and security configuration entries are not listed in propertyNames, so
		// _getProperty and _setProperty reject them, but setPropertiesOnOperation still copies
		// them onto each operation.
		properties.put("com.ibm.pvcws.jaxrpc.msg.handler", "com.ibm.pvcws.wss.WSSHandler" ); 
		
		properties.put("com.ibm.pvcws.wss.config.bnd", "/com/ibm/wps/policy/webservice/cexport/ibm-webservicesclient-bnd.xmi" ); 	
	
		
		properties.put("com.ibm.pvcws.wss.config.sdesc", "PolicyWebserviceService" ); 
		properties.put("com.ibm.pvcws.wss.config.sport", "PolicyWebservice" ); 
		
		properties.put("com.ibm.pvcws.wss.config.ext", "com.ibm.rcp.managedsettings.provider.portal::/com/ibm/wps/policy/webservice/cexport/ibm-webservicesclient-ext.xmi" ); 	
		
		
		
	    // Each stub instance holds its own propertyNames.
	    propertyNames.addElement("javax.xml.rpc.service.endpoint.address"); 
	    propertyNames.addElement("javax.xml.rpc.security.auth.username");
		propertyNames.addElement("javax.xml.rpc.security.auth.password");
	 	// setPropertiesOnOperation casts this property's value to Boolean; every other value is
	 	// cast to String.
	 	propertyNames.addElement("javax.xml.rpc.session.maintain");
	
	    propertyNames.addElement("BYTE_ARRAY_ENCODING");

		propertyNames.addElement("KEY_VAL_FULLY_QUALIFIED");

    }

    /**
     * Stores the value only for names in propertyNames; any other name throws.
     */
    public void _setProperty(String name, Object value) throws JAXRPCException
    {
	
	if (propertyNames.contains(name))
	{
	    properties.put(name, value);
	}
	else 	
	{
	    throw new JAXRPCException("property not supported: " + name);
	}
    }

    public Object _getProperty(String name) throws JAXRPCException
    {
	if (propertyNames.contains(name))
	{
	    return properties.get(name);
	}
	else 	
	{
	    throw new JAXRPCException("property not supported: " + name);
	}
    }

    public Iterator _getPropertyNames()
    {
	return null;	
    }
    
    private void setPropertiesOnOperation(Operation operation) throws JAXRPCException
    {
        Enumeration enumeration = properties.keys();
        while (enumeration.hasMoreElements())
        {
        	String key = (String) enumeration.nextElement();
        	
        	if (key.equals("javax.xml.rpc.session.maintain"))
            {
        		// A value stored under this key that is not a Boolean fails here with
        		// ClassCastException.
        		operation.setProperty(key,((Boolean) properties.get(key)).toString());
            }
            else {
            	operation.setProperty(key, (String) properties.get(key));
			}
        }
    }


	public Operation operation = null;
	public Hashtable typeMap = new Hashtable();
	public Hashtable properties = new Hashtable();
	public Vector propertyNames = new Vector();
	
	
	
	public ArrayOf_xsd_nillable_string getPVSesByTarget(ArrayOf_xsd_nillable_string targets, long time) throws java.rmi.RemoteException, JAXRPCException
	{
		Element element0 = null;
		Element element1 = null;
		Element element2 = null;
		Element element3 = null;

	    // Only element1 and element3 are needed to build the operation, so the cache holds just
	    // the request and response wrappers.
	    if (typeMap.containsKey("__ELEM_getPVSesByTarget"))
	    {
	    	element1 = (Element) typeMap.get("__ELEM_getPVSesByTarget");
		    element3 = (Element) typeMap.get("__ELEM_getPVSesByTargetResponse");
	    }
	    else
	    {
    	{
			QName qName0 = new QName("", "targets");
			// Shares typeMap, so the targets and return elements point to the same cached
			// ComplexType.
			Type xmlType0 = ArrayOf_xsd_nillable_string.populateTypeMap(null, typeMap);
			element0 = new Element(qName0, xmlType0, 0, 1, true);
		}
		{
			QName qName1 = new QName("", "time");
			Type xmlType1 = Type.LONG;
			element1 = new Element(qName1, xmlType1, 0, 1, false);
		}
		{
			QName qName2 = new QName("", "getPVSesByTargetReturn");
			Type xmlType2 = ArrayOf_xsd_nillable_string.populateTypeMap(null, typeMap);
			element2 = new Element(qName2, xmlType2, 0, 1, true);
		}
		{

			ComplexType ct0 = new ComplexType();
			ct0.elements = new Element[2];
			ct0.elements[0] = element0;
			ct0.elements[1] = element1;
			QName qName0 = new QName("http://webservice.policy.wps.ibm.com", "getPVSesByTarget");
			// element1 is reused: it held the time element, copied into ct0 above, and now holds
			// the request wrapper passed to Operation.newInstance.
			element1 = new Element(qName0, ct0, 1, 1, false);
		    
			ComplexType ct1 = new ComplexType();
		    ct1.elements = new Element[1];
		    ct1.elements[0] = element2;
			QName qName1 = new QName("http://webservice.policy.wps.ibm.com", "getPVSesByTargetResponse");
			element3 = new Element(qName1, ct1, 1, 1, false);
		
			typeMap.put("__ELEM_getPVSesByTarget", element1);
		    typeMap.put("__ELEM_getPVSesByTargetResponse", element3);
		}
		}
		{
		
		
		QName qName = new QName("http://webservice.policy.wps.ibm.com", "getPVSesByTarget");

		Object[] input = new Object[2];
		// Input order must match ct0, targets then time. A null targets is sent as nil, which the
		// targets element allows.
		input[0] = targets != null ? targets.serialize() : null;
		// The primitive long is boxed because the input array holds objects.
		input[1] = new Long (time);
		// This local shadows the public operation field, which is not set here.
		Operation operation = Operation.newInstance(qName, element1, element3);

		//set the properties stored in that hashtable to the operation
		setPropertiesOnOperation(operation);

		//invoke the operation and cast the result into the right Java type
		// The response has a single child, and a null result returns null rather than an empty
		// wrapper.
		Object obj = ((Object[]) operation.invoke(input))[0];
		ArrayOf_xsd_nillable_string out = null;
		if (obj != null)
		{
		out = new ArrayOf_xsd_nillable_string();
		out.deserialize(obj);
		}
		return out;
		}
	}
}
