/*
 * Stand-in: the platform's one accounts manager. Its accounts are read from the JSON file that
 * the system property com.ibm.rcp.accounts.file names, if set:
 * [{"name": ..., "uid": ..., "properties": {...}}, ...]
 */
package com.ibm.rcp.accounts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsManagerFactory {

	private static AccountsManager manager;

	public static synchronized AccountsManager getAccountsManager() {
		if (manager == null) {
			manager = new AccountsManager();
			String file = System.getProperty("com.ibm.rcp.accounts.file");
			if (file != null) {
				try {
					JSONArray accounts = new JSONArray(Files.readString(Path.of(file)));
					for (int i = 0; i < accounts.length(); i++) {
						JSONObject json = accounts.getJSONObject(i);
						Account account = new Account(json.getString("name"), json.getString("uid"));
						JSONObject properties = json.getJSONObject("properties");
						for (String key : properties.keySet()) {
							account.setProperty(key, properties.getString(key));
						}
						manager.addAccount(account);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return manager;
	}
}
