/* Stand-in: a named group of settings, some of them locked. */
package com.ibm.rcp.managedsettings.provider;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SettingGroup {

	private final String name;
	private final Map<String, String> settings = new TreeMap<>();
	private Set<String> lockedSettings = new TreeSet<>();

	public SettingGroup(String name, Date lastUpdate) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(String key, String value) {
		settings.put(key, value);
	}

	public void setLockedSettings(Collection<String> keys) {
		lockedSettings = new TreeSet<>(keys);
	}

	public String toString() {
		return name + " " + settings + " locked " + lockedSettings;
	}
}
