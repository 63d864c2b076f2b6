/* Stand-in: a login that fills a Subject. */
package com.ibm.rcp.security.auth.service;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

public interface ILoginContextService {

	void login() throws LoginException;

	Subject getSubject();
}
