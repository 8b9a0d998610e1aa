package com.sap.conn.jco.util;

import java.util.Locale;

/**
 * Maps two-letter ISO language codes to the one-character SAP language keys and back.
 */
public final class Language
{
	/* ISO code, SAP key */
	private static final String[][] LANGUAGES = {
		{"AR", "A"}, {"BG", "W"}, {"CS", "C"}, {"DA", "K"}, {"DE", "D"}, {"EL", "G"}, {"EN", "E"},
		{"ES", "S"}, {"ET", "9"}, {"FI", "U"}, {"FR", "F"}, {"HE", "B"}, {"HR", "6"}, {"HU", "H"},
		{"IT", "I"}, {"JA", "J"}, {"KO", "3"}, {"LT", "X"}, {"LV", "Y"}, {"NL", "N"}, {"NO", "O"},
		{"PL", "L"}, {"PT", "P"}, {"RO", "4"}, {"RU", "R"}, {"SK", "Q"}, {"SL", "5"}, {"SV", "V"},
		{"TH", "2"}, {"TR", "T"}, {"UK", "8"}, {"ZF", "M"}, {"ZH", "1"}
	};

	/**
	 * Returns the SAP key of an ISO code, or of an SAP key itself, in either case; null for an
	 * unknown language.
	 */
	public static String getSAPLanguage(String iso)
	{
		String lang = iso.toUpperCase(Locale.ENGLISH);
		for (String[] language : LANGUAGES) {
			if (language[0].equals(lang) || language[1].equals(lang)) {
				return language[1];
			}
		}
		return null;
	}

	/* the ISO code of an SAP key; null for an unknown key */
	public static String getISOLanguage(String sap)
	{
		for (String[] language : LANGUAGES) {
			if (language[1].equals(sap)) {
				return language[0];
			}
		}
		return null;
	}
}
