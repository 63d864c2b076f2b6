/*
 * Stand-in for the client platform's secure platform (sign-in is not rebuilt): the platform
 * login is a flag, and its listeners hear each login (event type 1) and logout (type 2).
 */
package com.ibm.rcp.security.auth;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurePlatform {

	private static final PlatformLoginContext LOGIN_CONTEXT = new PlatformLoginContext();

	public static boolean isLoggedIn() {
		return LOGIN_CONTEXT.loggedIn;
	}

	public static PlatformLoginContext getLoginContext() {
		return LOGIN_CONTEXT;
	}

	/** The platform's login context. */
	public static class PlatformLoginContext {
		private final List<ILoginContextEventListener> listeners = new CopyOnWriteArrayList<>();
		private volatile boolean loggedIn;

		public void addListener(ILoginContextEventListener listener) {
			listeners.add(listener);
		}

		public void removeListener(ILoginContextEventListener listener) {
			listeners.remove(listener);
		}

		public void login() {
			loggedIn = true;
			for (ILoginContextEventListener listener : listeners) {
				listener.handleLogin(new LoginContextEvent(1));
			}
		}

		public void logout() {
			loggedIn = false;
			for (ILoginContextEventListener listener : listeners) {
				listener.handleLogout(new LoginContextEvent(2));
			}
		}
	}
}
