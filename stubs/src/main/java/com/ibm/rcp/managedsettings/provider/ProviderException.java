/* Stand-in: a provider's failure. */
package com.ibm.rcp.managedsettings.provider;

public class ProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProviderException(String message) {
		super(message);
	}

	public ProviderException(Throwable cause) {
		super(cause);
	}
}
