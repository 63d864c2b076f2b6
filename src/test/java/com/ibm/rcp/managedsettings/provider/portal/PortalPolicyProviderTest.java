/*
 * Tests the portal policy provider's rules on the shared platform and its JSON servlet. The cases
 * are when it counts as configured and available, how getUpdates serves and caches group data, and
 * how the target user's distinguished name comes from preferences and accounts. They also cover
 * the errors for a logged-out platform or a broken master-account link, and how account events
 * reach update listeners. Tests that change the offline state, preferences or account properties
 * restore them in finally blocks, since every test class shares the platform.
 */
package com.ibm.rcp.managedsettings.provider.portal;

import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.BROWSER_GROUP;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.HOME;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.MANAGER;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.POLICY;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.preference;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.managedsettings.provider.ProviderException;
import com.ibm.rcp.managedsettings.provider.ProviderUpdateListener;
import com.ibm.rcp.offline.api.manager.IOfflineManagerFactory;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.portal.PortalPolicyServer;

/** The provider's rules over the JSON servlet. */
class PortalPolicyProviderTest {

	/**
	 * These are the two group names in the sample server data; they are compared as a set because
	 * the order in which the provider returns them is not part of what is checked.
	 */
	private static final Set<String> GROUPS = Set.of("com.example.browser", "com.example.mail");

	@BeforeAll
	static void start() throws Exception {
		TestPlatform.start();
	}

	@Test
	void availableOnlyConfiguredAndOnline() throws Exception {
		PortalPolicyProvider provider = new PortalPolicyProvider();
		assertTrue(provider.isConfigured());
		assertTrue(provider.isAvailable());
		// The offline state is global through the factory, so it is switched back in finally.
		// While offline, the provider must report itself unavailable and return null from
		// getUpdates rather than throw.
		IOfflineManagerFactory.INSTANCE.create().setOffline(true);
		try {
			assertFalse(provider.isAvailable());
			assertNull(provider.getUpdates(new HashMap<>()));
		} finally {
			IOfflineManagerFactory.INSTANCE.create().setOffline(false);
		}
	}

	@Test
	void getUpdatesUsesTheProvidedMapOnceAndLocksEveryKey() throws Exception {
		// A private server on a port the system picks (0), so stopping it later does not touch the
		// shared server.
		HttpServer server = PortalPolicyServer.start(0, TestPlatform.DATA);
		String before = HOME.getProperty("server");
		PortalPolicyProvider provider;
		try {
			HOME.setProperty("server", TestPlatform.url(server));
			provider = new PortalPolicyProvider();
			// This call is what fetches the group data from the private server, before the server
			// is stopped below.
			assertEquals(GROUPS, new HashSet<>(provider.getProvidedSettingGroups()));
		} finally {
			HOME.setProperty("server", before);
			server.stop(0);
		}
		Map<String, Object> target = new HashMap<>();
		target.put("com.example.browser", null);
		target.put("com.example.none", null);
		// The server is gone: the first call is answered from the map cached above, the second asks it
		List<?> groups = provider.getUpdates(target);
		// The target holds one name the server knows and one it does not; only the known group
		// comes back, so unknown names are dropped rather than reported as errors.
		assertEquals(1, groups.size());
		assertEquals(BROWSER_GROUP, groups.get(0).toString());
		// The fetch from the stopped server has to surface as ProviderException.
		assertThrows(ProviderException.class, () -> provider.getUpdates(target));
	}

	@Test
	void targetIsTheUsersDistinguishedName() throws Exception {
		PortalPolicyProvider provider = new PortalPolicyProvider();
		try {
			// With only a suffix set, the DN has the form uid=<user name>,<suffix>; the server has
			// no policy for it, and the message shows the DN that was asked for.
			preference("dnSuffix", "o=Nobody");
			assertEquals("No policy found for uid=jdoe,o=Nobody",
					assertThrows(ProviderException.class, provider::getProvidedSettingGroups).getMessage());
			// The suffix is still set here, yet the expected DN is just the pattern with {0}
			// replaced by the user name, so a pattern takes precedence over the suffix.
			preference("dnPattern", "cn={0},ou=People");
			assertEquals("No policy found for cn=jdoe,ou=People",
					assertThrows(ProviderException.class, provider::getProvidedSettingGroups).getMessage());
		} finally {
			// Removing both preferences brings back the default DN form for the assertions that
			// follow and for other tests.
			preference("dnSuffix", null);
			preference("dnPattern", null);
		}
		// Without the master's user name the policy account's login supplies it
		HOME.setProperty("username", null);
		try {
			assertEquals(GROUPS, new HashSet<>(provider.getProvidedSettingGroups()));
		} finally {
			// HOME's user name is restored because other tests and the default DN rely on it.
			HOME.setProperty("username", "jdoe");
		}
	}

	@Test
	void targetFailsNotLoggedInOrWithoutMasterAccount() throws Exception {
		PortalPolicyProvider provider = new PortalPolicyProvider();
		// Logged out, the provider must fail with the NotLoginException message; the finally logs
		// in again so the shared platform stays logged in.
		SecurePlatform.getLoginContext().logout();
		try {
			assertEquals(Messages.PortalPolicyProvider_NotLoginException,
					assertThrows(ProviderException.class, provider::getProvidedSettingGroups).getMessage());
		} finally {
			SecurePlatform.getLoginContext().login();
		}
		// masterprops links the policy account to its master by UID. An unknown UID must give the
		// AccountNotValid message bound with the policy account's name.
		POLICY.setProperty("masterprops", "no-such-account");
		try {
			assertEquals(NLS.bind(Messages.PortalPolicyProvider_AccountNotValid, "Home Portal Policy Account"),
					assertThrows(ProviderException.class, provider::getProvidedSettingGroups).getMessage());
		} finally {
			POLICY.setProperty("masterprops", HOME.getUID());
		}
	}

	@Test
	void accountEventsTellTheUpdateListeners() throws Exception {
		List<String> told = new ArrayList<>();
		ProviderUpdateListener listener = told::add;
		PortalPolicyProvider provider;
		// The policy account is removed before construction, so the provider starts with no policy
		// account and reports neither configured nor available.
		MANAGER.removeAccount(POLICY);
		try {
			provider = new PortalPolicyProvider();
			assertFalse(provider.isConfigured());
			assertFalse(provider.isAvailable());
		} finally {
			MANAGER.addAccount(POLICY);
		}
		// The provider created while the account was missing sees it come back, so it follows
		// account events from construction on.
		assertTrue(provider.isConfigured());
		provider.addProviderUpdateListener(listener);
		// A null listener is accepted without an exception and does not stop the real listener
		// from being told below.
		provider.addProviderUpdateListener(null);

		// Event 108 for the policy account tells no one. The same code for HOME tells the listener
		// once, with the plug-in's ID, and clears the callback handler's flag.
		MANAGER.fireAccountEvent(108, POLICY);
		assertEquals(List.of(), told);
		AccountBasedCallbackHandler.isSet = true;
		MANAGER.fireAccountEvent(108, HOME);
		assertEquals(List.of("com.ibm.rcp.managedsettings.provider.portal"), told);
		assertFalse(AccountBasedCallbackHandler.isSet);
		// Each change or removal of the policy account tells the listener once more, giving 2 and
		// then 3; the removal also makes the provider unconfigured.
		MANAGER.updateAccount(POLICY);
		assertEquals(2, told.size());
		MANAGER.removeAccount(POLICY);
		assertEquals(3, told.size());
		assertFalse(provider.isConfigured());
		// Adding the account back makes the provider configured again but tells no listener, since
		// the count below is still 3.
		MANAGER.addAccount(POLICY);
		assertTrue(provider.isConfigured());

		provider.removeProviderUpdateListener(listener);
		MANAGER.updateAccount(POLICY);
		// Once removed, the listener hears nothing more, so the change event leaves the count at
		// 3.
		assertEquals(3, told.size());
	}
}
