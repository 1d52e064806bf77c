/*
 * Defines only the NetworkLocation enum, with five states from Unknown to Found.
 */
package com.pelvaro.work.authmanager.networklocation;

public class NetworkLocationDiscoveryUtil {
	public enum NetworkLocation {Unknown, Inside, Outside, PayWall, Found};
}
