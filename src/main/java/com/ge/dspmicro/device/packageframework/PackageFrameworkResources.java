package com.ge.dspmicro.device.packageframework;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The package framework's messages, read from the messages.properties bundle in this package.
 */
public final class PackageFrameworkResources {

	private static final PackageFrameworkResources INSTANCE = new PackageFrameworkResources();

	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.device.packageframework.messages");

	private PackageFrameworkResources() {
	}

	/**
	 * @return the shared instance
	 */
	public static PackageFrameworkResources getInstance() {
		return INSTANCE;
	}

	/**
	 * @param key the message key
	 * @param args the values for the message's {0}, {1}... placeholders
	 * @return the message with the values filled in
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
