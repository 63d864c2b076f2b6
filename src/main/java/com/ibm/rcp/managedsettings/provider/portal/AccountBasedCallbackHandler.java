package com.ibm.rcp.managedsettings.provider.portal;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.security.auth.AuthProperties;
import com.ibm.rcp.security.auth.PBEKeyCredential;
import com.ibm.rcp.security.auth.service.ILoginContextService;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A CallbackHandler which sets passwords and user names based on a common login
 * used by the features of the framework.
 * <P>
 * This class is intended for internal use only.
 */
public class AccountBasedCallbackHandler implements CallbackHandler {
	private static final String CLASS_NAME = AccountBasedCallbackHandler.class.getName();
	private static final String PKG = AccountBasedCallbackHandler.class.getPackage().getName();
	private static Logger logger = Logger.getLogger(PKG);

	//A flag to indicate whether the properties have been set
	static boolean isSet = false;

	//Cache Common Username and Password
	static String username = "";
	static char[] password = "".toCharArray();

	/**
	 * Default Constructor.
	 */
	public AccountBasedCallbackHandler()
	{
		super();
	}

	/**
	 * Handles the Callback and sets the user name and password taken from the
	 * portal policy account.
	 * 
	 * @param callbacks
	 *            the Callback to set the chosen properties
	 * @throws IOException
	 *             if the login fails
	 * @throws UnsupportedCallbackException
	 *             if there is some other problem
	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
	 */
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException
	{
		// The name and password are fetched once and kept in static fields shared by every
		// instance. Later calls reuse them until clearAccountInfo resets the flag.
		if (!isSet)
		{
			Account policyAccount = AccountsManagerFactory.getAccountsManager()
					.getAccountByName("Home Portal Policy Account"); //$NON-NLS-1$

			// If no account has this name, nothing is fetched and isSet stays false. The callbacks
			// then get the cached values, which start as an empty name and an empty password.
			if (policyAccount!=null)
			{
				ILoginContextService loginService = policyAccount.getLoginContext();
	
				try 
				{
					loginService.login();
	
					Subject subject = loginService.getSubject();
	
					username = ((Account) subject.getPublicCredentials(
							AuthProperties.class).toArray()[0]).getProperty(
							"username"); //$NON-NLS-1$
					password = ((PBEKeyCredential) subject.getPrivateCredentials(
							PBEKeyCredential.class).toArray()[0]).getKeySpec().getPassword();
					// The flag is set only after both values are read, so a failure on either
					// leaves the next call to try the login again.
					isSet = true;
				}
				catch (Throwable e) 
				{
					// Any failure, including a runtime error while reading the credentials, is
					// rethrown as an IOException with the original as its cause. The callbacks are
					// then left unfilled.
					logger.logp(Level.SEVERE,CLASS_NAME,"handle",Messages.LoginError, e);//$NON-NLS-1$
					IOException ioe = new IOException(Messages.LoginError);
					ioe.initCause(e);
					throw ioe;
				}
			}
		}
		// go through the Callback array and set the username, and password if
        // possible
        for (int i = 0; i < callbacks.length; i++) {
            // Callbacks of any other type are passed over without raising
            // UnsupportedCallbackException.
            if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback) callbacks[i]).setPassword(password);
            } else if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(username);
            }
        }
	}
	
	/**
	 * Only the flag is reset. The old name and password stay cached and are still handed out if
	 * the account is not found on the next call.
	 */
	static void clearAccountInfo()
	{
		logger.entering(CLASS_NAME, "clearAccountInfo"); //$NON-NLS-1$
		isSet = false;
		logger.exiting(CLASS_NAME, "clearAccountInfo"); //$NON-NLS-1$
	}
}
