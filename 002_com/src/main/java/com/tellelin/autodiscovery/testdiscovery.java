/*
 * Holds an empty main method; running it does nothing.
 */
package com.tellelin.autodiscovery;

public class testdiscovery {

	public static void main(String[] args) {
	}

}
