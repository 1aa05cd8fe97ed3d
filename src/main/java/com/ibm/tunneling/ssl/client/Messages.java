package com.ibm.tunneling.ssl.client;

import java.util.ResourceBundle;

/**
 * The client's user-facing texts, from messages.properties beside this class.
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ibm.tunneling.ssl.client.messages");

	public static String getString(String key) {
		// An unknown key throws MissingResourceException instead of returning null.
		return RESOURCE_BUNDLE.getString(key);
	}
}
