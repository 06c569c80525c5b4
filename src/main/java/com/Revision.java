/*
 * Holds the version text shown in the About dialog.
 */
package com;

public class Revision {
	public final static String revString =
	"1.0.34.0";
}
