/*
 * Holds one mutable global flag, off until code sets it.
 */
package com.ralvavan.utils;

/**
 * Debug switches.
 */
public class Debug {

	public static boolean LOGENABLED = false;
}
