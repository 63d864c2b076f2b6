/* Stand-in: hears account events. */
package com.ibm.rcp.accounts;

public interface AccountChangeListener {

	void accountChanged(AccountEvent event);
}
