package com.ibm.wps.policy.webservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.JAXRPCException;

/**
 * PolicyWebservice Interface
 */

public interface PolicyWebservice extends Remote {

	/**
	 * The stub sends targets as the "targets" element and time as "time".
	 */
	public ArrayOf_xsd_nillable_string getPVSesByTarget(ArrayOf_xsd_nillable_string targets, long time) throws RemoteException, JAXRPCException;

}
