/* Stand-in: a provider of setting groups to the managed settings framework. */
package com.ibm.rcp.managedsettings.provider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Provider {

	boolean isConfigured();

	boolean isAvailable();

	/** The names of the setting groups the provider holds. */
	Collection getProvidedSettingGroups() throws ProviderException;

	/** The SettingGroups for the names that are the keys of target. */
	List getUpdates(Map target) throws ProviderException;

	void addProviderUpdateListener(ProviderUpdateListener listener);

	void removeProviderUpdateListener(ProviderUpdateListener listener);
}
