/*
 * Version check for wrappers: any version of 1 or more counts as Kratos-and-above.
 */
package com.pelvaro.work.MAM;

public class WrapperVersionHelper  {
	
	public static boolean isKratosAndAbove(long wrapperVersion)
	{
		if ((wrapperVersion != 0) && (wrapperVersion >= 1)) {
		    return true;
		} else {
			return false;
		}
	  }

}
