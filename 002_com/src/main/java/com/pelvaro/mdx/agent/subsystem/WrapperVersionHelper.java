package com.pelvaro.mdx.agent.subsystem;

public class WrapperVersionHelper {
	/*
	 * Checks that the wrapper api level is 1 or above.
	 */
	public static boolean isKratosAndAbove(final long wrapperApiLevel) {
		return wrapperApiLevel != 0 && wrapperApiLevel >= 1;
	}	
}
