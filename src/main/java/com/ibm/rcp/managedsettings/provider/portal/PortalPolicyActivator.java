package com.ibm.rcp.managedsettings.provider.portal;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * A bundle activator which runs a managed settings update when the platform
 * login happens.
 * <P>
 * <p>
 * This class is intended for internal use only.
 */
public class PortalPolicyActivator implements BundleActivator {
	public class LoginListener implements ILoginContextEventListener
	{
		public LoginListener() 
		{
		}

		public void handleLogin(LoginContextEvent event) 
		{
			// event type 1 is a login
			if (1 == event.type)
			{
				ManagedSettings.runUpdate(false, false);
			}
		}

		public void handleLogout(LoginContextEvent event) 
		{
		}
	}

	private LoginListener _loginListener = null;

	/**
	 * Called once by the framework on start of this plugin, and can be used
	 * to perform any necessary initialization.
	 */
	public void start(BundleContext context) throws Exception 
	{
		_loginListener = new LoginListener();
		// The listener is added before the logged-in check so a login in between is still caught.
		// Both paths may then run an update.
		SecurePlatform.getLoginContext().addListener(_loginListener);

		// Already logged in at start means no login event will come, so the update runs here.
		if (SecurePlatform.isLoggedIn())
		{
			ManagedSettings.runUpdate(false, false);
		}
	}

	/**
	 * Called once by the framework when this plugin is stopped, and can be used
	 * to perform any necessary cleanup.
	 */
	public void stop(BundleContext context) throws Exception 
	{
		// Removes the listener added in start, so start must have run first.
		SecurePlatform.getLoginContext().removeListener(_loginListener);
	}
}
