package com.melvoto.j.in.c.macro;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the plug-in's messages from the bundle com/melvoto/j/in/c/macro/messages.properties.
 * A missing key gives the key between exclamation marks.
 */
public class RestMessages {
	private static final String BUNDLE_NAME = "com.melvoto.j.in.c.macro.messages";

	/**
	 * Loaded once at class initialisation; a missing bundle makes that initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private RestMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * The message with its placeholders {0}, {1}, ... filled with the given arguments.
	 */
	public static String getString(String key, Object... args) {
		// MessageFormat reads a single quote as an escape, so apostrophes in these messages must
		// be doubled.
		return MessageFormat.format(getString(key), args);
	}
}
