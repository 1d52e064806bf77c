/*
 * Reads the web app store URL from apkPullList.xml in the parent of the app's files directory.
 * ParsingXML parses the file into parallel name and value lists. Returns null when the file is
 * absent, unreadable or under 20 bytes, when the url entry is misplaced, or when reading or
 * parsing throws.
 */
package com.tellelin.configuration;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.xml.ParsingXML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class AppStore
{
	private static final Logger	logger		= Logger.getLogger( "AppStore" );
	
	private static final String KEY_WEB_STORE_URL = "url";

	public static String getUrl(Context context)
	{
		try
		{
			String appFile = context.getFilesDir().getParent() + "/apkPullList.xml";
			File file = new File(appFile);
			if (file.exists() && file.canRead() && file.length() >= 20)
			{
				// The whole file is read into memory in 1024-char chunks before parsing.
				StringBuffer fileData = new StringBuffer(1000);
				BufferedReader reader = new BufferedReader(new FileReader(appFile));
				char[] buf = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buf)) != -1) {
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
				}
				reader.close();
				
				ParsingXML parsingXML = new ParsingXML(fileData.toString());
				parsingXML.read(context);
				
				ArrayList<String> noms = parsingXML.getNom();
				ArrayList<String> values = parsingXML.getValeur();
				logger.d("web app store entries:");
				for(int i=0; i<values.size(); i++)
				{
					logger.d(noms.get(i)+ " " + values.get(i));
				}
				// The url entry is accepted only as the first entry. At any other position, or
				// when missing (-1), the file is logged as bad and null is returned.
				int index = noms.indexOf(KEY_WEB_STORE_URL);
				if(index == 0)
				{
					logger.d("web app store url:" + values.get(0));
					return values.get(0);
				}
				else
				{
					logger.w("bad " + appFile);
					return null;
				}
			}
			else
			{
				logger.d(appFile + " does not exist");
			}
		}
		catch (Exception e)
		{
			logger.e("Failed to get app store url.", e);
		}
		return null;
	}
}
