package com.ralvivan.readcard.card.parse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Nationality codes of the permanent-residence card (ISO 3166 three-letter codes, lower case) to
 * their Chinese names, taken from the JDK's Locale data.
 */
public final class EthnicTable {
	private static final Map<String, String> names = new HashMap<String, String>();

	public static synchronized void init() {
		if (names.isEmpty()) {
			for (String country : Locale.getISOCountries()) {
				Locale locale = new Locale("", country);
				names.put(locale.getISO3Country().toLowerCase(Locale.ROOT), locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE));
			}
		}
	}

	/**
	 * "" for a code that is not listed.
	 */
	public static synchronized String lookup(String code) {
		String name = names.get(code);
		return name == null ? "" : name;
	}
}
