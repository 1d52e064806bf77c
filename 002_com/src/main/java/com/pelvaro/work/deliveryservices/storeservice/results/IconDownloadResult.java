package com.pelvaro.work.deliveryservices.storeservice.results;

import com.pelvaro.work.database.Dao.Application;

import java.util.List;

/**
 * One icon download: the PNG bytes, the address they came from and the apps that show the icon.
 */
public class IconDownloadResult {
	public byte[] pngData;
	public String imageBaseUrl;
	public List<Application> apps;
}
