/*
 * Every test class calls start from its BeforeAll, and the synchronized null check on framework
 * makes every call after the first return at once. As a result, all classes in one JVM share one
 * server, one set of accounts and one framework, and any test that changes them has to restore
 * them. The helpers give tests the plug-in's bundle, its instance preferences, and a capture of
 * standard output, where the update prints its groups.
 */
package com.ibm.rcp.managedsettings.provider.portal;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import stubs.portal.PortalPolicyServer;

/**
 * The platform as the tests share it, started once: the Portal server stand-in with the sample
 * data, the two accounts pointing at it, the sample plug-in customization (useServlet=true), and
 * Equinox started by Atomos, whose start logs the platform in.
 */
final class TestPlatform {

	/**
	 * The path is relative, so it resolves against the working directory and the tests must run
	 * from the project directory.
	 */
	static final Path DATA = Path.of("stubs/server-data.json");
	static final AccountsManager MANAGER = AccountsManagerFactory.getAccountsManager();
	static final Account HOME = new Account("Home Portal Account", "home-portal");
	/**
	 * The policy account is named with the provider's own constant for it.
	 */
	static final Account POLICY = new Account(PortalPolicyProvider.POLICY_ACCOUNT_NAME, "home-portal-policy");
	/**
	 * This is the exact text SettingGroup.toString gives for the browser group of the sample data;
	 * tests look for it after "Setting group ".
	 */
	static final String BROWSER_GROUP = "com.example.browser {homepage=http://intranet.example.com, "
			+ "trustedSites=intranet.example.com,portal.example.com} locked [homepage, trustedSites]";

	private static Framework framework;

	/**
	 * Unlike Runnable, run may throw checked exceptions, so logins and bundle calls can be passed
	 * as lambdas or method references.
	 */
	interface Action {
		void run() throws Exception;
	}

	static synchronized void start() throws Exception {
		if (framework != null) {
			return;
		}
		// Port 0 lets the system choose a free port, and url reads back the one it chose.
		String server = url(PortalPolicyServer.start(0, DATA));
		HOME.setProperty("server", server);
		HOME.setProperty("authtype", "J2EE-FORM");
		// The policy account points at HOME by UID, and its endpoint is the web service path on
		// the same server.
		POLICY.setProperty("masterprops", HOME.getUID());
		POLICY.setProperty("server", server + "/wps/PolicyWebservice");
		for (Account account : new Account[] { HOME, POLICY }) {
			account.setProperty("username", "jdoe");
			account.setProperty("password", "passw0rd");
			// Both accounts are added before the framework starts, so they already exist when the
			// plug-in comes up.
			MANAGER.addAccount(account);
		}
		// The property is set before the framework starts, since the plug-in's default preferences
		// are to come from this file.
		System.setProperty("eclipse.pluginCustomization", "stubs/plugin_customization.ini");
		// Storage is cleaned on the first init, so bundles left in target/osgi by an earlier run
		// are not reused.
		framework = Atomos.newAtomos().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/osgi",
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				"osgi.instance.area", "target/instance"));
		framework.start();
		// The login may finish after start returns. This loop waits up to 500 × 10 ms, about 5 s,
		// and then goes on even if no login came, leaving the tests to fail on their own
		// assertions.
		for (int i = 0; i < 500 && !SecurePlatform.isLoggedIn(); i++) {
			Thread.sleep(10);
		}
	}

	static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort();
	}

	static Bundle bundle() {
		// The bundle is looked up by symbolic name on every call, so it is found in whatever state
		// the last test left it.
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if ("com.ibm.rcp.managedsettings.provider.portal".equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException("The plug-in is not installed");
	}

	/** Sets the plug-in's preference in the instance scope; null removes it. */
	static void preference(String key, String value) {
		// Values in the instance scope override the customization defaults, so removing a key lets
		// the default take effect again.
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("com.ibm.rcp.managedsettings.provider.portal");
		if (value == null) {
			node.remove(key);
		} else {
			node.put(key, value);
		}
	}

	/** What the action prints on standard output. */
	static String printed(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on so that what the action prints reaches bytes before it is read.
		// System.out is JVM-wide, so output from other threads during the action is captured too.
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			// System.out is restored in finally so that a failing action does not leave standard
			// output redirected for later tests.
			System.setOut(out);
		}
		// The bytes are decoded with the default charset, the same one the PrintStream used to
		// encode them.
		return bytes.toString();
	}
}
