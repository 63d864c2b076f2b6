/* Stand-in: hands out the platform's one offline manager. */
package com.ibm.rcp.offline.api.manager;

public interface IOfflineManagerFactory {

	IOfflineManagerFactory INSTANCE = () -> OfflineManager.MANAGER;

	OfflineManager create();
}
