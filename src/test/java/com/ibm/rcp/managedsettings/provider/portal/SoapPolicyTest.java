/*
 * Fetches the policy over the SOAP web service instead of the servlet by setting useServlet to
 * false for the whole class. The tests check that the request carries the policy account's
 * credentials and that AccountBasedCallbackHandler fills name and password callbacks from that
 * account's login and keeps them until cleared. They also check that PolicyWebserviceSoap_Stub
 * refuses a property outside its list. AfterAll removes the preference again so that other classes
 * fall back to the customization's value.
 */
package com.ibm.rcp.managedsettings.provider.portal;

import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.BROWSER_GROUP;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.MANAGER;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.POLICY;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.preference;
import static com.ibm.rcp.managedsettings.provider.portal.TestPlatform.printed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.managedsettings.provider.ProviderException;
import com.ibm.wps.policy.webservice.PolicyWebserviceSoap_Stub;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.xml.rpc.JAXRPCException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The policy fetched over the SOAP web service. */
class SoapPolicyTest {

	@BeforeAll
	static void start() throws Exception {
		TestPlatform.start();
		// Set after start, so this instance-scope value overrides the customization's default for
		// every test in this class.
		preference("useServlet", "false");
	}

	@AfterAll
	static void servletAgain() {
		preference("useServlet", null);
	}

	@Test
	void updateOverSoapWithThePolicyAccountsCredentials() throws Exception {
		String out = printed(() -> MANAGER.updateAccount(POLICY));
		assertTrue(out.contains("Setting group " + BROWSER_GROUP), out);

		// With a wrong password the server rejects the token. updateAccount fires the change so
		// the new password takes effect, and the provider's exception carries the server's fault
		// text as its cause.
		POLICY.setProperty("password", "wrong");
		try {
			MANAGER.updateAccount(POLICY);
			ProviderException e = assertThrows(ProviderException.class,
					new PortalPolicyProvider()::getProvidedSettingGroups);
			assertEquals("The security token could not be authenticated", e.getCause().getMessage());
		} finally {
			// Both the property and the change event are restored, or later tests would keep using
			// the wrong credentials.
			POLICY.setProperty("password", "passw0rd");
			MANAGER.updateAccount(POLICY);
		}
	}

	@Test
	void callbackHandlerFillsFromThePolicyAccountLoginAndKeepsTheValues() throws Exception {
		// Clearing the handler's static cache makes this call take the values from a fresh login
		// of the policy account.
		AccountBasedCallbackHandler.clearAccountInfo();
		NameCallback name = new NameCallback("name");
		PasswordCallback password = new PasswordCallback("password", false);
		// The text output callback is passed along to show that the handler lets through callbacks
		// it does not fill instead of failing on them.
		Callback[] callbacks = { new TextOutputCallback(TextOutputCallback.INFORMATION, "other"), name, password };
		new AccountBasedCallbackHandler().handle(callbacks);
		assertEquals("jdoe", name.getName());
		assertArrayEquals("passw0rd".toCharArray(), password.getPassword());

		// The changed password stays unseen while cached values last. Even with the account
		// removed and the cache cleared, the call throws nothing and the callbacks still hold the
		// earlier password.
		POLICY.setProperty("password", "changed");
		try {
			new AccountBasedCallbackHandler().handle(callbacks);
			assertArrayEquals("passw0rd".toCharArray(), password.getPassword());
			MANAGER.removeAccount(POLICY);
			AccountBasedCallbackHandler.clearAccountInfo();
			new AccountBasedCallbackHandler().handle(callbacks);
			assertArrayEquals("passw0rd".toCharArray(), password.getPassword());
			// Only when the account is back and the cache is cleared does the changed password
			// come through.
			MANAGER.addAccount(POLICY);
			AccountBasedCallbackHandler.clearAccountInfo();
			new AccountBasedCallbackHandler().handle(callbacks);
			assertArrayEquals("changed".toCharArray(), password.getPassword());

			// Without a stored user name the login fails, and the handler reports this as an
			// IOException with the LoginError message and the LoginException as its cause.
			POLICY.setProperty("username", null);
			AccountBasedCallbackHandler.clearAccountInfo();
			IOException e = assertThrows(IOException.class, () -> new AccountBasedCallbackHandler().handle(callbacks));
			assertEquals(Messages.LoginError, e.getMessage());
			assertInstanceOf(LoginException.class, e.getCause());
		} finally {
			POLICY.setProperty("username", "jdoe");
			POLICY.setProperty("password", "passw0rd");
			// The cache is cleared last so that no later test gets values cached while the
			// properties were changed.
			AccountBasedCallbackHandler.clearAccountInfo();
		}
	}

	@Test
	void stubRefusesAPropertyNotInItsList() {
		// The bnd config key set to another file is outside the accepted list and must be refused
		// with JAXRPCException.
		assertThrows(JAXRPCException.class,
				() -> new PolicyWebserviceSoap_Stub()._setProperty("com.ibm.pvcws.wss.config.bnd", "other.xmi"));
	}
}
