/*
 * Static reader constants: version strings and two boolean switches, all fixed at compile time.
 */
package com.ralvavan.dp.reader;

public class ReaderConstants {

	/**
	 *  Versioning - MAJOR.MINOR.EXTENDEDNUMBER
	 */
	public static final String VERSION_NAME = "1.5.4";
	public static final String VERSION_CODE = "5";
    public static final boolean FORCE_CLIP_GESTURE = false;
    public static final boolean FORCE_GLASSPANE = false;
    

}
