/* Stand-in for the platform's offline manager: online unless set offline. */
package com.ibm.rcp.offline.api.manager;

public class OfflineManager {

	static final OfflineManager MANAGER = new OfflineManager();

	private volatile boolean offline;

	public boolean isOffline() {
		return offline;
	}

	public boolean isOnline() {
		return !offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}
}
