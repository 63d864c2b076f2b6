/*
 * Stand-in for the platform's login at start-up: once the framework has started, the platform
 * is logged in, as the client's login would.
 */
package com.ibm.rcp.security.auth;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;

public class PlatformLoginActivator implements BundleActivator {

	public void start(BundleContext context) {
		context.addFrameworkListener(event -> {
			if (event.getType() == FrameworkEvent.STARTED) {
				SecurePlatform.getLoginContext().login();
			}
		});
	}

	public void stop(BundleContext context) {
	}
}
