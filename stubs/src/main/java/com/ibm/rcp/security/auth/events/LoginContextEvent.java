/* Stand-in: a platform login (type 1) or logout (type 2). */
package com.ibm.rcp.security.auth.events;

public class LoginContextEvent {

	public int type;

	public LoginContextEvent(int type) {
		this.type = type;
	}
}
