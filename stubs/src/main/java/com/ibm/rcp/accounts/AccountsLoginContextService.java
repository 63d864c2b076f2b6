/*
 * Stand-in for an account's login: it succeeds with the account's stored "username" and
 * "password" properties, fills the Subject, and from then on the HTTP requests of this JVM
 * answer the Basic challenge of the account's "server" with those credentials.
 */
package com.ibm.rcp.accounts;

import com.ibm.rcp.security.auth.PBEKeyCredential;
import com.ibm.rcp.security.auth.service.ILoginContextService;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public class AccountsLoginContextService implements ILoginContextService {

	private static final Map<String, PasswordAuthentication> SERVER_CREDENTIALS = new ConcurrentHashMap<>();

	private static final Authenticator AUTHENTICATOR = new Authenticator() {
		protected PasswordAuthentication getPasswordAuthentication() {
			return getRequestingURL() == null ? null : SERVER_CREDENTIALS.get(hostAndPort(getRequestingURL()));
		}
	};

	private final Account account;
	private final Subject subject = new Subject();

	AccountsLoginContextService(Account account) {
		this.account = account;
	}

	/** The stored password, or null. */
	public char[] getAccountPassword() {
		String password = account.getProperty("password");
		return password == null ? null : password.toCharArray();
	}

	public synchronized void login() throws LoginException {
		String username = account.getProperty("username");
		String password = account.getProperty("password");
		if (username == null || password == null) {
			throw new LoginException("No stored user name and password for the account " + account.getName());
		}
		subject.getPublicCredentials().clear();
		subject.getPrivateCredentials().clear();
		subject.getPublicCredentials().add(account);
		subject.getPrivateCredentials().add(new PBEKeyCredential(password.toCharArray()));
		String server = account.getProperty("server");
		if (server != null) {
			try {
				SERVER_CREDENTIALS.put(hostAndPort(new URL(server)),
						new PasswordAuthentication(username, password.toCharArray()));
			} catch (MalformedURLException e) {
				throw new LoginException("Not a URL: " + server);
			}
			Authenticator.setDefault(AUTHENTICATOR);
		}
	}

	public Subject getSubject() {
		return subject;
	}

	private static String hostAndPort(URL url) {
		return url.getHost() + ':' + (url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
	}
}
