package com.ibm.wps.policy.webservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.JAXRPCException;

/**
 * PolicyWebservice Interface
 */

public interface PolicyWebservice extends Remote {

	/**
	 * The stub sends arg0 as the "targets" element and arg1 as "time".
	 */
	public ArrayOf_xsd_nillable_string getPVSesByTarget(ArrayOf_xsd_nillable_string arg0, long arg1) throws RemoteException, JAXRPCException;

}
