package com.ibm.rcp.managedsettings.provider.portal;

import org.eclipse.osgi.util.NLS;

/**
 * String Message Localization.
 * <P>
 * This class is intended for internal use only.
 * 
 */
public class Messages extends NLS {
	/**
	 * Each public String field is filled from the key of the same name in this bundle's messages
	 * file when the class loads.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rcp.managedsettings.provider.portal.messages"; //$NON-NLS-1$


	/** PortalPolicyProvider not logged in */
	public static String PortalPolicyProvider_NotLoginException;

	/** PortalPolicyProvider Account not valid */
	public static String PortalPolicyProvider_AccountNotValid;

	/** Login error */
	public static String LoginError;

	static {
		// load message values from bundle file
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
