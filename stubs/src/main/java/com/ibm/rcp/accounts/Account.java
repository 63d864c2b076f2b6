/* Stand-in: an account of the client platform, with a name, a UID and string properties. */
package com.ibm.rcp.accounts;

import com.ibm.rcp.security.auth.AuthProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Account implements AuthProperties {

	private final String name;
	private final String uid;
	private final Map<String, String> properties = new ConcurrentHashMap<>();
	private final AccountsLoginContextService loginContext = new AccountsLoginContextService(this);

	public Account(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public String getUID() {
		return uid;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	/** A null value removes the property. */
	public void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public AccountsLoginContextService getLoginContext() {
		return loginContext;
	}
}
