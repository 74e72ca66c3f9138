/*
 * Supplies HTML fragments for building colored text: a fixed page header, footer and line break,
 * plus font tags whose colors Init sets. The color tags stay empty until Init runs, while their
 * end tags are already "</font>".
 */
package com.cylerel.app.commodities;

public class HtmlColors {
	public static final String HtmlHeader = "<html><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/><body>";

	public static final String HtmlFooter = "</body></html>";
	public static String lineBreak = "<BR/>";

	public static String primaryColorTag = "";
	public static String primaryColorEnd = "</font>";
	public static String secondaryColorTag = "";
	public static String secondaryColorEnd = "</font>";
	public static String defaultColorEnd = "</font>";

	public static String errorColorTag = "";
	public static String errorColorEnd = "</font>";

	public static String combinedPrefix = "";

	/**
	 * Computed once when the class loads, so later changes to the end tags or lineBreak do not
	 * change these two fields.
	 */
	public static String secondaryLineEnd = secondaryColorEnd + lineBreak;
	public static String errorLineEnd = errorColorEnd + lineBreak;
	public static String okColorTag = "";
	public static String redColorTag = "<font color=#ff0000>";

	public static void Init(	String errorColorStr, String primaryColorStr,
			String secondaryColorStr, String okColorStr) {
		// The code adds the '#', so pass bare hex, as in "ff0000" giving "<font color=#ff0000>".
		errorColorTag = "<font color=#" + errorColorStr + ">";
		primaryColorTag = "<font color=#" + primaryColorStr + ">";
		secondaryColorTag = "<font color=#" + secondaryColorStr + ">";
		okColorTag = "<font color=#" + okColorStr + ">";
		
		// Closes a primary font and opens a secondary one, as in "</font><font color=#00ff00>" for
		// "00ff00".
		combinedPrefix = primaryColorEnd + secondaryColorTag;
	}
}
