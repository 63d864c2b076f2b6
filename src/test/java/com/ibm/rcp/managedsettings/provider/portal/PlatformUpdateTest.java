/*
 * Runs the managed settings update end to end on the shared platform and checks what it prints in
 * three cases: a login against a server that challenges first, a start of the plug-in's bundle
 * while logged in, and a change to the policy account. Every test puts back the account
 * properties, login state or bundle state it altered, because all test classes in the JVM share
 * the platform that TestPlatform starts once.
 */
package com.ibm.rcp.managedsettings.provider.portal;

import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.BROWSER_GROUP;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.HOME;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.MANAGER;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.security.auth.SecurePlatform;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import stubs.portal.PortalPolicyServer;

/** The managed settings update as the platform runs it, over the JSON servlet. */
class PlatformUpdateTest {

	@BeforeAll
	static void start() throws Exception {
		TestPlatform.start();
	}

	@Test
	void loginFetchesTheGroupsAfterTheServersChallenge() throws Exception {
		// A server this JVM holds no credentials for: the first request is answered 401
		HttpServer server = PortalPolicyServer.start(0, TestPlatform.DATA);
		String before = HOME.getProperty("server");
		try {
			SecurePlatform.getLoginContext().logout();
			// The property is set before updateAccount fires the change event, so listeners that
			// react to it read the new server.
			HOME.setProperty("server", TestPlatform.url(server));
			MANAGER.updateAccount(HOME);
			// The groups are expected in the output of the login call itself, so the update runs
			// within login, once the new server's challenge has been answered.
			String out = printed(() -> SecurePlatform.getLoginContext().login());
			assertTrue(out.contains("Setting group " + BROWSER_GROUP), out);
			// The settings and locked keys print in sorted order because SettingGroup keeps them
			// in a TreeMap and a TreeSet, which is why the exact text can be matched.
			assertTrue(out.contains("Setting group com.example.mail {autoSaveMinutes=10, signature=Sent from the office} "
					+ "locked [autoSaveMinutes, signature]"), out);
		} finally {
			// The shared HOME account gets its server back, and the change event fires again so
			// that later tests see the original server.
			HOME.setProperty("server", before);
			MANAGER.updateAccount(HOME);
			server.stop(0);
		}
	}

	@Test
	void bundleStartedLoggedInUpdatesAtOnceAndStoppedHearsNoLogin() throws Exception {
		Bundle bundle = TestPlatform.bundle();
		// The bundle is stopped first so that the start below is the one under test;
		// TestPlatform.start has normally logged the platform in by now.
		bundle.stop();
		try {
			assertTrue(printed(bundle::start).contains("Setting group " + BROWSER_GROUP));
			bundle.stop();
			// With the bundle stopped, a fresh logout and login must print no group at all, which
			// shows that a stopped bundle no longer reacts to logins.
			assertFalse(printed(() -> {
				SecurePlatform.getLoginContext().logout();
				SecurePlatform.getLoginContext().login();
			}).contains("Setting group"));
		} finally {
			// The bundle is restarted even when an assertion fails, so later tests run with the
			// plug-in active.
			bundle.start();
		}
	}

	@Test
	void policyAccountChangeUpdatesAgainWithClearedCredentials() throws Exception {
		// The flag is set by hand so that the assertion below can show that a change to the policy
		// account clears it.
		AccountBasedCallbackHandler.isSet = true;
		String out = printed(() -> MANAGER.updateAccount(TestPlatform.POLICY));
		assertTrue(out.contains("Setting group " + BROWSER_GROUP), out);
		assertFalse(AccountBasedCallbackHandler.isSet);
	}
}
