package com.ibm.rcp.managedsettings.provider.portal;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountChangeListener;
import com.ibm.rcp.accounts.AccountEvent;
import com.ibm.rcp.accounts.AccountsLoginContextService;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.managedsettings.provider.Provider;
import com.ibm.rcp.managedsettings.provider.ProviderException;
import com.ibm.rcp.managedsettings.provider.ProviderUpdateListener;
import com.ibm.rcp.managedsettings.provider.SettingGroup;
import com.ibm.rcp.offline.api.manager.IOfflineManagerFactory;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.wps.policy.webservice.ArrayOf_xsd_nillable_string;
import com.ibm.wps.policy.webservice.PolicyWebservice;
import com.ibm.wps.policy.webservice.PolicyWebserviceSoap_Stub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * A provider which retrieves settings from the Portal policy service. The
 * provider looks for an account with name "Home Portal Policy Account". If it
 * cannot find one the provider is unavailable.
 */
public class PortalPolicyProvider implements Provider, AccountChangeListener {

	private static final String CLASS_NAME = PortalPolicyProvider.class.getName();
	private static final String PKG = PortalPolicyProvider.class.getPackage().getName();
	private static Logger logger = Logger.getLogger(PKG);

	// The provider's id string
	private static final String PROVIDER_ID = "com.ibm.rcp.managedsettings.provider.portal";

	// Whether the Portal Policy account currently exists. While it doesn't we
	// keep listening for it to be created.
	private boolean accountExists = false;
	private List listeners = Collections.synchronizedList(new ArrayList(10));
	private boolean _initialized = false;

	private String homeServer; // Used for JSON access only
	private String server; // Used for WS access only

	// Values from the master account
	private String authType;

	// The UID of the master account if any
	private String masterUid;

	// A map which is used to cache the policy information returned by
	// getProvidedSettingGroups(). The map is cleared when it is used by getUpdates().
	private Map cachedMap = null;
	private long cacheStamp = 0;

	static final String POLICY_ACCOUNT_NAME = "Home Portal Policy Account"; //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public PortalPolicyProvider() {
		init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rcp.managedsettings.provider.Provider#isConfigured()
	 */
	public synchronized boolean isConfigured() {
		logger.entering(CLASS_NAME, "isConfigured");
		// If the accounts manager was unavailable at construction, init() left _initialized false,
		// so it is retried here.
		if (!_initialized) {
			init();
		}

		// Return true only if we have an account to be used and we know how to communicate with
		// that account.
		boolean configured = accountExists && server != null && authType != null;
		logger.exiting(CLASS_NAME, "isConfigured", Boolean.valueOf(configured));
		return configured;
	}

	/**
	 * Initialize the provider with data from the account.
	 */
	private void init() {
		AccountsManager manager = AccountsManagerFactory.getAccountsManager();
		if (manager != null) {
			Account policyAccount = manager.getAccountByName(POLICY_ACCOUNT_NAME);
			accountExists = policyAccount != null;

			// Listen for changes however deal with them only if we have an account to start with
			manager.addAccountChangeListener(this, policyAccount);
			if (accountExists) {
				// Since the master account matters to us also listen for it to change
				masterUid = policyAccount.getProperty("masterprops");
				if (masterUid != null) {
					Account masterAccount = manager.getAccount(masterUid);
					if (masterAccount != null) {
						manager.addAccountChangeListener(this, masterAccount);
						updateFromMasterAccount(masterAccount);
					}
				}
			}
			// Get the data we need from the account
			updateServerFromAccount(policyAccount);
			// This is set only when an accounts manager was found, so a later isConfigured() can
			// retry.
			_initialized = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rcp.managedsettings.provider.Provider#getProvidedSettingGroups()
	 */
	@SuppressWarnings("null")
	public Collection getProvidedSettingGroups() throws ProviderException {
		logger.entering(CLASS_NAME, "getProvidedSettingGroups");

		// Create a Map object which will contain all the PVs provided by the Portal
		// server
		Map policyMap = null;

		// We will be invalidating any cached map information we have
		cachedMap = null;

		// A map with constant values to filter the result of the server call
		Map target = null;

		if (useJson()) {
			try {
				// Get the target entity for which we need to get PV information
				target = getTarget();

				// Invoke the servlet to retrieve the results
				policyMap = getPolicyFromServer(target);
			} catch (ProviderException e) {
				logger.throwing(CLASS_NAME, "getProvidedSettingGroups", e); //$NON-NLS-1$
				// Callers only ever see ProviderException: it is rethrown as is, and anything else
				// is wrapped.
				throw e;
			} catch (Throwable e) {
				logger.logp(Level.FINE, CLASS_NAME, "getProvidedSettingGroups", //$NON-NLS-1$
						"An exception occurred invoking the servlet", e); //$NON-NLS-1$
				ProviderException ie = new ProviderException(e);
				logger.throwing(CLASS_NAME, "getProvidedSettingGroups", ie); //$NON-NLS-1$
				throw ie;
			}
		} else {
			String[] encodedResults = new String[0];
			try {
				ArrayOf_xsd_nillable_string arrayOfTarget = new ArrayOf_xsd_nillable_string();

				// Converting the target map into the string[] format the web service expects
				arrayOfTarget.setString(SerializationUtil.serializeMap(getTarget()));

				// Call the SOAP service
				PolicyWebservice stub = getPolicyWebservice();
				long startTime = System.currentTimeMillis();
				ArrayOf_xsd_nillable_string result = stub.getPVSesByTarget(arrayOfTarget, -1);
				long endTime = System.currentTimeMillis();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getProvidedSettingGroups", //$NON-NLS-1$
							"Service response time = " + (endTime - startTime)); //$NON-NLS-1$
				}
				encodedResults = result.getString();
			} catch (ProviderException e) {
				logger.throwing(CLASS_NAME, "getProvidedSettingGroups", e); //$NON-NLS-1$
				throw e;
			} catch (Throwable e) {
				logger.logp(Level.FINE, CLASS_NAME, "getProvidedSettingGroups", //$NON-NLS-1$
						"An exception occurred invoking the web service", e); //$NON-NLS-1$
				ProviderException ie = new ProviderException(e);
				logger.throwing(CLASS_NAME, "getProvidedSettingGroups", ie); //$NON-NLS-1$
				throw ie;
			}

			// Convert the result into a map of maps
			policyMap = SerializationUtil.deserializeMapOfMaps(encodedResults);
		}

		// Store the time the policy was retrieved
		cacheStamp = System.currentTimeMillis();

		// Cache the map in case the framework's next call is an update request
		cachedMap = policyMap;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getProvidedSettingGroups", policyMap.keySet());
		}

		// The caller gets the setting group names; their values stay in cachedMap for
		// getUpdates().
		return policyMap.keySet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rcp.managedsettings.provider.Provider#getUpdates(java.util.Map)
	 */
	@SuppressWarnings("null")
	public List getUpdates(Map target) throws ProviderException {
		logger.entering(CLASS_NAME, "getUpdates", target);

		// If we are offline there are no updates to return
		if (IOfflineManagerFactory.INSTANCE.create().isOffline()) {
			logger.exiting(CLASS_NAME, "getUpdates", "No updates returned"); //$NON-NLS-1$ //$NON-NLS-2$
			// While offline, null is returned, not an empty list.
			return null;
		}

		// A collection of SettingGroup objects to be returned
		List settingGroupArrayList = null;

		// The server query always targets the logged-in user's DN. The parameter's keys only name
		// the wanted groups, and its values are not used.
		Map map = getTarget();

		// Log the target being queried
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getUpdates", //$NON-NLS-1$
					"Calling getPVSesByTarget(" + Arrays.asList(new Map[] { map }) + ", -1);"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// A string array to hold the results
		String[] encodedResults = null;

		// A Map object for holding the data that came from the Portal Server.
		Map policyMap = null;

		// See if we can use the last results of getProvidedSettingGroups() rather than call out to
		// the Portal again
		long now = System.currentTimeMillis();
		Date lastUpdate = null;
		// The cached map from getProvidedSettingGroups() is used at most once and only within
		// 60000 ms (60 s) of being fetched. For example, a map stored at cacheStamp 1000 serves a
		// call made at 61000 but not one at 61001. The returned groups are stamped with the fetch
		// time, not the current time.
		if (cachedMap != null && now <= (cacheStamp + 60000)) {
			logger.logp(Level.FINE, CLASS_NAME, "getUpdates", "Using cached map information"); //$NON-NLS-1$
			policyMap = cachedMap;
			lastUpdate = new Date(cacheStamp);
			// Clearing the cache here makes the next getUpdates() call query the server again,
			// even if it comes within the 60 s window.
			cachedMap = null;
		} else {
			// Invoke the policy service to get the setting group information from Portal
			lastUpdate = new Date(now);
			if (useJson()) {
				try {
					policyMap = getPolicyFromServer(map);
				} catch (Throwable e) {
					ProviderException ie = new ProviderException(e);
					logger.throwing(CLASS_NAME, "getUpdates", ie); //$NON-NLS-1$
					throw ie;
				}
			} else {
				// Call the SOAP service
				try {
					ArrayOf_xsd_nillable_string arrayOfTarget = new ArrayOf_xsd_nillable_string();

					// Converting this map into the string[] format the web service expects
					arrayOfTarget.setString(SerializationUtil.serializeMap(getTarget()));

					PolicyWebservice stub = getPolicyWebservice();
					long startTime = System.currentTimeMillis();
					ArrayOf_xsd_nillable_string arrayOfPolicies = stub
							.getPVSesByTarget(arrayOfTarget, -1);
					long endTime = System.currentTimeMillis();
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "getUpdates", //$NON-NLS-1$
								"Service response time = " + (endTime - startTime)); //$NON-NLS-1$
					}
					encodedResults = arrayOfPolicies.getString();
				} catch (Throwable e) {
					ProviderException ie = new ProviderException(e);
					logger.throwing(CLASS_NAME, "getUpdates", ie); //$NON-NLS-1$
					throw ie;
				}

				// Convert the result into a map of maps
				policyMap = SerializationUtil.deserializeMapOfMaps(encodedResults);
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			StringBuffer sb = new StringBuffer(500);
			sb.append("Portal Provider got updates from Portal:\n"); //$NON-NLS-1$
			for (Iterator it = policyMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				sb.append(key).append('=').append(policyMap.get(key)).append('\n');
			}

			logger.logp(Level.FINEST, CLASS_NAME, "getUpdates", sb.toString());
		}

		// Enumerate the setting groups passed to this method, using each name to find a setting
		// group in the policy map. Return the result found by the service as a
		// SettingGroup with the timestamp of when we queried the policy service
		settingGroupArrayList = new ArrayList(target.size());
		for (Iterator iterator = target.keySet().iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			Map groupMap = (Map) policyMap.get(name);
			if (groupMap != null) {
				settingGroupArrayList.add(createSettingGroup(name, lastUpdate, groupMap));
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			StringBuffer sb = new StringBuffer(200);
			sb.append('\n');
			for (int i = 0, l = settingGroupArrayList.size(); i < l; i++) {
				sb.append(((SettingGroup) settingGroupArrayList.get(i)).getName()).append('\n');
			}
			logger.exiting(CLASS_NAME, "getUpdates", sb.toString());
		}
		return settingGroupArrayList;
	}

	/**
	 * Helper method to get a map used for filtering values from Portal
	 * 
	 * @return Map
	 */
	private Map getTarget() throws ProviderException {
		logger.entering(CLASS_NAME, "getTarget");
		// Without a platform login there are no credentials to build the target from, so this
		// fails at once.
		if (SecurePlatform.isLoggedIn()) {

			// Get the accounts manager
			AccountsManager mgr = AccountsManagerFactory.getAccountsManager();

			// Get the master account of the policy account. Without it there's
			// not much we can do.
			Account accountForCredentials = null;
			Account mainAccount = mgr.getAccountByName(POLICY_ACCOUNT_NAME);
			String masterUid = mainAccount.getProperty("masterprops");
			if (masterUid != null) {
				accountForCredentials = mgr.getAccount(masterUid);
			}
			// A missing "masterprops" property and a dangling master UID produce the same error.
			if (accountForCredentials == null) {
				// Didn't find the master account, which is probably
				// because its not configured correctly.
				ProviderException pe = new ProviderException(NLS.bind(
						Messages.PortalPolicyProvider_AccountNotValid, POLICY_ACCOUNT_NAME));
				logger.throwing(CLASS_NAME, "getTarget", //$NON-NLS-1$
						pe);
				throw pe;
			}

			// Start extracting the username from the account
			String username = accountForCredentials.getProperty("username");

			AccountsLoginContextService lc = mainAccount.getLoginContext();

			// See if we can use what we have for the target, else use the login
			// context
			char[] password = lc.getAccountPassword();
			// Credentials are split across two accounts: the username comes from the master
			// account and the password from the policy account's login context. A prompt happens
			// if either one is missing.
			boolean needPrompt = username == null || password == null;
			// Only whether the password is null matters here. The array is overwritten straight
			// away so the password does not stay in memory.
			zero(password);

			// If we have to prompt for credentials do so by using the account
			// login.
			if (needPrompt) {
				try {
					lc.login();
					// Once the prompt succeeds, the username comes from the first Account public
					// credential of the login subject. That replaces whatever the master account
					// held.
					Account loggedInAccount = (Account) (lc.getSubject()
							.getPublicCredentials(Account.class).toArray())[0];
					username = loggedInAccount.getProperty("username");

				} catch (LoginException e) {
					ProviderException pe = new ProviderException(e);
					logger.throwing(CLASS_NAME, "getTarget", pe); //$NON-NLS-1$
					throw pe;
				}
			}

			// Map the username to a distinguished name
			String dn = getDistinguishedName(username);
			Map target = new HashMap();
			target.put("pzn.userName", dn); //$NON-NLS-1$
			// The server is sent the same DN under both keys.
			target.put("_uniqueTargetIdentifier_", dn); //$NON-NLS-1$
			logger.exiting(CLASS_NAME, "getTarget", target);
			return target;
		} else {
			// The platform is not logged in at this time
			ProviderException pe = new ProviderException(Messages.PortalPolicyProvider_NotLoginException);
			logger.throwing(CLASS_NAME, "getTarget", pe); //$NON-NLS-1$
			throw pe;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rcp.managedsettings.provider.Provider#isAvailable()
	 */
	public boolean isAvailable() {
		logger.entering(CLASS_NAME, "isAvailable");
		boolean result = false;
		if (IOfflineManagerFactory.INSTANCE.create().isOnline()) {
			result = isConfigured();
		}
		logger.exiting(CLASS_NAME, "isAvailable", Boolean.valueOf(result));
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rcp.managedsettings.provider.Provider#addProviderUpdateListener
	 * (com.ibm.rcp.managedsettings.provider.ProviderUpdateListener)
	 */
	public void addProviderUpdateListener(ProviderUpdateListener listener) {
		// Null listeners are ignored, so the notification loop never meets one.
		if (listener != null) {
			listeners.add(listener);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rcp.managedsettings.provider.Provider#removeProviderUpdateListener
	 * (com.ibm.rcp.managedsettings.provider.ProviderUpdateListener)
	 */
	public void removeProviderUpdateListener(ProviderUpdateListener listener) {

		if (listener != null) {
			listeners.remove(listener);
		}

	}

	// Get a handle on the Portal Policy web service currently used by this
	// provider.
	private PolicyWebservice getPolicyWebservice() throws NamingException {

		logger.entering(CLASS_NAME, "getPolicyWebservice", server); //$NON-NLS-1$

		// Create the stub for the web service and its endpoint
		PolicyWebserviceSoap_Stub service = new PolicyWebserviceSoap_Stub();
		// The SOAP endpoint is the policy account's "server" property as last read.
		service._setProperty("javax.xml.rpc.service.endpoint.address", server); //$NON-NLS-1$

		logger.exiting(CLASS_NAME, "getPolicyWebservice"); //$NON-NLS-1$
		return service;
	}

	// Helper method called by getUpdates() to convert a map of map value into a
	// SettingGroup object
	private SettingGroup createSettingGroup(String name, Date lastUpdate, Map settingsFromService) {
		logger.entering(CLASS_NAME, "createSettingGroup", new Object[] { name, lastUpdate, // $NON-NLS-1$
				settingsFromService });

		SettingGroup sg = new SettingGroup(name, lastUpdate);

		// Add the properties returned by the Portal server into the
		// SettingGroup and set the locked property list based on the list
		// received
		for (Iterator iterator = settingsFromService.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			Object obj = settingsFromService.get(key);
			// A JSON array is joined with commas, so ["a","b","c"] becomes "a,b,c" and an empty
			// array becomes "". If any element cannot be read, the whole value is "", not a
			// partial list.
			if (obj instanceof JSONArray) {
				// A JSON array value is turned into a comma delimited value
				JSONArray ja = (JSONArray) obj;
				int L = ja.size();
				String val = "";
				try {
					if (L > 0) {
						StringBuilder sb = new StringBuilder(200);
						sb.append(ja.getString(0));
						for (int i = 1; i < L; i++) {
							sb.append(',').append(ja.getString(i));
						}
						val = sb.toString();
					}
				} catch (JSONException e) {
					logger.logp(Level.FINE, CLASS_NAME, "createSettingGroup",
							"An exception processing a JSON array", e);
				}
				sg.add(key, val);
			} else {
				// Any other value is used in its string form
				sg.add(key, obj.toString());
			}
		}

		// Every key returned by the server is marked locked.
		sg.setLockedSettings(settingsFromService.keySet());
		logger.exiting(CLASS_NAME, "createSettingGroup", sg.getName());
		return sg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rcp.accounts.AccountChangeListener#
	 * accountChanged(com.ibm.rcp.accounts.AccountEvent)
	 */
	public synchronized void accountChanged(AccountEvent e) {
		// Log this call if requested
		if (logger.isLoggable(Level.FINER)) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("Type = ").append(e.getEvent()); //$NON-NLS-1$
			sb.append(",  Account Name = ").append(e.getAccount().getName()); //$NON-NLS-1$
			logger.entering(CLASS_NAME, "accountChanged", sb.toString()); //$NON-NLS-1$
		}

		// Process any change events for the accounts we're listening to. In those cases we
		// just tell the listeners that settings may have been updated.
		boolean update = false;
		// While the policy account is missing, every event except its creation (100) is ignored.
		if (accountExists) {
			boolean isOurs = POLICY_ACCOUNT_NAME.equals(e.getAccount().getName());
			boolean listeningForMaster = !isOurs && masterUid != null
					&& masterUid.equals(e.getAccount().getUID());
			switch (e.getEvent()) {
			case 104: // account removed
				if (isOurs) {
					accountExists = false;
					AccountsManager manager = AccountsManagerFactory.getAccountsManager();
					// On removal every registration is dropped and the provider re-registers with
					// a null account, as init() does when the account is missing. This lets the
					// creation event reach the branch below.
					manager.removeAccountChangeListener(this);
					manager.addAccountChangeListener(this, null);
					update = true;
				}
				break;
			case 102: // account properties changed
				// We can't tell which property changed.
				// Just update everything and signal a possible change in settings values
				Account policyAccount = AccountsManagerFactory.getAccountsManager()
						.getAccountByName(POLICY_ACCOUNT_NAME);
				updateServerFromAccount(policyAccount);
				// A property change can point "masterprops" at another account, so authType and
				// homeServer are re-read from whichever account it now names, and that account is
				// listened to from then on.
				String masterAccountUid = policyAccount.getProperty("masterprops");
				if (masterAccountUid != null) {
					AccountsManager am = AccountsManagerFactory.getAccountsManager();
					Account masterAccount = am.getAccount(masterAccountUid);
					if (!masterAccountUid.equals(masterUid) && masterAccount != null) {
						am.addAccountChangeListener(this, masterAccount);
					}
					masterUid = masterAccountUid;
					updateFromMasterAccount(masterAccount);
				}
				update = true;
				break;
			case 108:
				// For this event only changes to the master account, not the policy account,
				// trigger an update.
				if (listeningForMaster) {
					update = true;
				}
				break;
			default:
				break;
			}

			// For whatever reason an update is needed. Clear any stored account information
			// we are using (in case the login related data changed like the username\password)
			// then tell the listeners there may have been some changes in the setting group values
			if (update) {
				// Stored account data is cleared before listeners are told, so any fetch they
				// start right away uses the current credentials.
				AccountBasedCallbackHandler.clearAccountInfo();
				synchronized (listeners) {
					for (Iterator it = listeners.iterator(); it.hasNext();) {
						ProviderUpdateListener listener = (ProviderUpdateListener) it.next();
						listener.onRequestUpdate(PROVIDER_ID);
					}
				}
			}
		} else {
			// The account doesn't exist. See if it was created
			if (e.getEvent() == 100
					&& POLICY_ACCOUNT_NAME.equals(e.getAccount().getName())) {
				accountExists = true;

				// Get the account and set it up for listening
				AccountsManager manager = AccountsManagerFactory.getAccountsManager();
				Account policyAccount = manager.getAccountByName(POLICY_ACCOUNT_NAME);
				updateServerFromAccount(policyAccount);
				// The registration made with a null account is swapped for one scoped to the new
				// policy account. The master account is added next.
				manager.removeAccountChangeListener(this);
				manager.addAccountChangeListener(this, policyAccount);

				// Since the master account matters to us also listen for it to change
				masterUid = policyAccount.getProperty("masterprops");
				if (masterUid != null) {
					Account masterAccount = manager.getAccount(masterUid);
					if (masterAccount != null) {
						manager.addAccountChangeListener(this, masterAccount);
						updateFromMasterAccount(masterAccount);
					}
				}
			}
		}
		logger.exiting(CLASS_NAME, "accountChanged"); //$NON-NLS-1$

	}

	public String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * Helper method which updates the server property based on the properties of the provided
	 * account
	 * 
	 * @param policyAccount
	 */
	private void updateServerFromAccount(Account policyAccount) {
		logger.entering(CLASS_NAME, "updateServerFromAccount");

		if (policyAccount != null) {
			server = policyAccount.getProperty("server");
		}
		logger.exiting(CLASS_NAME, "updateServerFromAccount", server);
	}

	/**
	 * Helper method which syncs up the values we need with those from the master account.
	 * 
	 * @param masterAccount
	 */
	private void updateFromMasterAccount(Account masterAccount) {
		logger.entering(CLASS_NAME, "updateFromMasterAccount");
		if (masterAccount != null) {
			authType = masterAccount.getProperty("authtype");
			homeServer = masterAccount.getProperty("server");
		}
		logger.exiting(CLASS_NAME, "updateFromMasterAccount");
	}

	/**
	 * The array is overwritten in place; null is tolerated.
	 */
	private void zero(char[] pw) {
		if (pw != null) {
			for (int i = 0, l = pw.length; i < l; i++) {
				pw[i] = 0;
			}
		}
	}

	private String getDistinguishedName(String username) {
		String pattern = Platform.getPreferencesService().getString(PROVIDER_ID, "dnPattern", //$NON-NLS-1$
				null, null);
		if (pattern != null) {
			pattern = pattern.trim();
		}
		// A pattern that is empty or only whitespace counts as unset, so the DN is built from the
		// "dnSuffix" preference instead.
		if (pattern == null || pattern.length() == 0) {
			String dnSuffix = Platform.getPreferencesService().getString(PROVIDER_ID, "dnSuffix", //$NON-NLS-1$
					"o=Default Organization", null).trim(); //$NON-NLS-1$
			// A blank "dnSuffix" preference falls back to the same default as an unset one.
			if (dnSuffix.length() == 0) {
				dnSuffix = "o=Default Organization"; //$NON-NLS-1$
			}
			pattern = new StringBuilder("uid={0},") //$NON-NLS-1$
					.append(dnSuffix).toString();
		}
		// {0} in the pattern is replaced by the username. With no "dnPattern" and the default
		// suffix, username "user1" becomes "uid=user1,o=Default Organization".
		return NLS.bind(pattern, username);
	}

	/**
	 * The JSON servlet is used if the "useServlet" preference is true, or if the master account's
	 * auth type is OS-CRED or TAM-SPNEGO. Otherwise SOAP is used. The two paths read different
	 * servers: homeServer from the master account, server from the policy account.
	 */
	private boolean useJson() {
		return Platform.getPreferencesService().getBoolean(PROVIDER_ID, "useServlet", //$NON-NLS-1$
				false, null)
				|| "OS-CRED".equals(authType) || "TAM-SPNEGO".equals(authType);
	}

	/**
	 * @param target
	 * @return
	 */
	private Map getPolicyFromServer(Map target) throws ProviderException {
		logger.entering(CLASS_NAME, "getPolicyFromServer", target); //$NON-NLS-1$

		HttpURLConnection conn = null;
		try {
			// Build up the JSON object to send up to the servlet
			JSONObject arg = new JSONObject();
			arg.put("parms", target); //$NON-NLS-1$
			arg.put("time", -1L); //$NON-NLS-1$

			// Get the server info
			StringBuilder sb = new StringBuilder(200);
			// The URL has the form homeServer + "/" + context + "/PolicyService". With the default
			// context this is "<homeServer>/PA_aafService61x/PolicyService".
			sb.append(homeServer).append('/');
			sb.append(Platform.getPreferencesService().getString(PROVIDER_ID, "context", //$NON-NLS-1$
					"PA_aafService61x", null)); //$NON-NLS-1$
			sb.append("/PolicyService"); //$NON-NLS-1$

			URL postUrl = new URL(sb.toString());
			conn = (HttpURLConnection) postUrl.openConnection();
			conn.setRequestMethod("POST"); //$NON-NLS-1$
			conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			// The JSON text is encoded with the platform default charset.
			conn.getOutputStream().write(arg.toString().getBytes());
			int rc = conn.getResponseCode();
			// A 401 or 407 answer gets exactly one retry, after logging in with the "Home Portal
			// Account" rather than the policy account. The retry's response code is not inspected.
			// If it is an error, getInputStream() throws, and the catch below turns that into a
			// ProviderException.
			if (rc == HttpURLConnection.HTTP_UNAUTHORIZED
					|| rc == HttpURLConnection.HTTP_PROXY_AUTH) {
				// Authentication is required: log in with the home portal account and retry
				logger.logp(Level.FINE, CLASS_NAME, "getPolicyFromServer", "Initial rc was "
						+ rc + ".   Authentication was required, try to force the login");
				AccountsManager manager = AccountsManagerFactory.getAccountsManager();

				Account mainAccount = manager
						.getAccountByName("Home Portal Account");

				mainAccount.getLoginContext().login();

				// Now connect and get the results
				conn.disconnect();
				conn = (HttpURLConnection) postUrl.openConnection();
				conn.setRequestMethod("POST"); //$NON-NLS-1$
				conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.connect();
				conn.getOutputStream().write(arg.toString().getBytes());
			}

			JSONObject jo = (JSONObject) JSON.parse(conn.getInputStream());
			Map result = (Map) jo.get("policy"); //$NON-NLS-1$
			// The server's error text is raised only when the policy map is empty. A non-empty map
			// is returned even if "policyError" is also present.
			if (result.size() == 0 && jo.has("policyError")) { //$NON-NLS-1$
				// Have an error message to show
				String error = (String) jo.get("policyError"); //$NON-NLS-1$
				throw new ProviderException(error);
			}
			logger.exiting(CLASS_NAME, "getPolicyFromServer", result);
			return result;
		} catch (ProviderException e) {
			logger.throwing(CLASS_NAME, "getPolicyFromServer", e); //$NON-NLS-1$
			throw e;
		} catch (Throwable e) {
			ProviderException ie = new ProviderException(e);
			logger.throwing(CLASS_NAME, "getPolicyFromServer", ie); //$NON-NLS-1$
			throw ie;
		} finally {
			// The first connection was disconnected before a retry; this releases the last one.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
