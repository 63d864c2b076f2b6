/* Stand-in: hears the platform's login and logout. */
package com.ibm.rcp.security.auth.events;

public interface ILoginContextEventListener {

	void handleLogin(LoginContextEvent event);

	void handleLogout(LoginContextEvent event);
}
