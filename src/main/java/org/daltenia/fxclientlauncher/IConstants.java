/*
 * Defines three OS identifier strings: 32-bit and 64-bit Windows, and 32-bit Linux.
 */
package org.daltenia.fxclientlauncher;

/**
 * Constants used for launcher.
 */
public interface IConstants
{
	public final static String OS_WINDOWS32 = "windows32";
	public final static String OS_WINDOWS64 = "windows64";
	public final static String OS_LINUX32 = "linux32";
}
