/*
 * Stand-in for the managed settings framework (the host is not rebuilt). An update creates each
 * provider registered on the extension point com.ibm.rcp.managedsettings.providers once, listens
 * to it, asks each available one for its setting groups and prints them.
 */
package com.ibm.rcp.managedsettings;

import com.ibm.rcp.managedsettings.provider.Provider;
import com.ibm.rcp.managedsettings.provider.ProviderUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class ManagedSettings {

	private static final ProviderUpdateListener LISTENER = providerId -> runUpdate(false, false);

	private static List<Provider> providers;

	/** The stand-in takes neither flag into account. */
	public static void runUpdate(boolean arg0, boolean arg1) {
		for (Provider provider : providers()) {
			try {
				if (provider.isAvailable()) {
					Map<Object, Object> target = new HashMap<>();
					for (Object name : provider.getProvidedSettingGroups()) {
						target.put(name, null);
					}
					List<?> groups = provider.getUpdates(target);
					for (Object group : groups == null ? List.of() : groups) {
						System.out.println("Setting group " + group);
					}
				}
			} catch (Exception e) {
				System.out.println("Update failed: " + e);
			}
		}
	}

	private static synchronized List<Provider> providers() {
		if (providers == null) {
			providers = new ArrayList<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.ibm.rcp.managedsettings.providers")) {
				try {
					Provider provider = (Provider) element.createExecutableExtension("class");
					provider.addProviderUpdateListener(LISTENER);
					providers.add(provider);
				} catch (Exception e) {
					System.out.println("Provider not created: " + e);
				}
			}
		}
		return providers;
	}
}
