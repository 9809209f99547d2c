/*
 * Null-or-empty checks: true only for a string with at least one character or a collection with at
 * least one element.
 */
package com.solrebex.lib.utilities;

import java.util.Collection;

public class TextUtil {

	public static boolean isValidate(String text) {
		return text != null && text.length() > 0;
	}

	public static boolean isValidate(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
