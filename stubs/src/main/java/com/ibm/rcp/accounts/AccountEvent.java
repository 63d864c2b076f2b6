/* Stand-in: an account event; the platform fires 100 on add, 102 on change, 104 on removal. */
package com.ibm.rcp.accounts;

public class AccountEvent {

	private final int event;
	private final Account account;

	public AccountEvent(int event, Account account) {
		this.event = event;
		this.account = account;
	}

	public int getEvent() {
		return event;
	}

	public Account getAccount() {
		return account;
	}
}
