/*
 * Stand-in for the platform's accounts manager: the accounts by UID, and the listeners, each
 * registered for one account's events or, with null, for every account's.
 */
package com.ibm.rcp.accounts;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountsManager {

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<Map.Entry<AccountChangeListener, Account>> registrations = new ArrayList<>();

	public synchronized Account getAccount(String uid) {
		return accounts.get(uid);
	}

	public synchronized Account getAccountByName(String name) {
		for (Account account : accounts.values()) {
			if (account.getName().equals(name)) {
				return account;
			}
		}
		return null;
	}

	public synchronized void addAccountChangeListener(AccountChangeListener listener, Account account) {
		registrations.add(new SimpleEntry<>(listener, account));
	}

	/** Drops every registration of the listener. */
	public synchronized void removeAccountChangeListener(AccountChangeListener listener) {
		registrations.removeIf(registration -> registration.getKey() == listener);
	}

	public void addAccount(Account account) {
		synchronized (this) {
			accounts.put(account.getUID(), account);
		}
		fireAccountEvent(100, account);
	}

	/** To be called once the account's properties have been changed. */
	public void updateAccount(Account account) {
		fireAccountEvent(102, account);
	}

	public void removeAccount(Account account) {
		synchronized (this) {
			accounts.remove(account.getUID());
		}
		fireAccountEvent(104, account);
	}

	/** Tells the listeners registered for the account; they may register anew meanwhile. */
	public void fireAccountEvent(int event, Account account) {
		List<Map.Entry<AccountChangeListener, Account>> copy;
		synchronized (this) {
			copy = new ArrayList<>(registrations);
		}
		AccountEvent accountEvent = new AccountEvent(event, account);
		for (Map.Entry<AccountChangeListener, Account> registration : copy) {
			if (registration.getValue() == null || registration.getValue().getUID().equals(account.getUID())) {
				registration.getKey().accountChanged(accountEvent);
			}
		}
	}
}
