/* Stand-in: told by a provider that its settings may have changed. */
package com.ibm.rcp.managedsettings.provider;

public interface ProviderUpdateListener {

	void onRequestUpdate(String providerId);
}
