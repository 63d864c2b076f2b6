/* Stand-in: a password credential kept in a login's Subject. */
package com.ibm.rcp.security.auth;

import javax.crypto.spec.PBEKeySpec;

public class PBEKeyCredential {

	private final PBEKeySpec keySpec;

	public PBEKeyCredential(char[] password) {
		keySpec = new PBEKeySpec(password);
	}

	public PBEKeySpec getKeySpec() {
		return keySpec;
	}
}
