/*
 * Loads the branding of one profile row in the background and returns it as a
 * BrandingLoaderResult. loadInBackground reads the row's resource values once through
 * BrandingResourceHelper. It decodes the stored image bytes into a Bitmap and copies the
 * background and text colours with their flags. Any colour whose alpha is zero is forced to be
 * opaque. The result object is plain data that the UI reads once the loader delivers it.
 */
package com.pelvaro.work.activities;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.log.Logger;

public class BrandingLoader extends AsyncTaskLoader<BrandingLoader.BrandingLoaderResult> {
	private final static Logger m_logger = Logger.getLogger(BrandingLoader.class);
	/**
	 * errorCode is never assigned in loadInBackground, so every result carries 0, which equals
	 * this value.
	 */
	public final static int ERROR_SUCCEEDED = 0;
	private int m_profileRowId;

	public BrandingLoader(Context context, int profileRowId) {
		super(context);
		m_profileRowId = profileRowId;
	}

	@Override
	public BrandingLoaderResult loadInBackground() {
		m_logger.i("start BrandingLoader loadInBackground()");
		BrandingLoaderResult loaderResult = new BrandingLoaderResult();
		ContentValues brandingResource =  BrandingResourceHelper.getBrandingResource(AndroidDatabaseHelper.getHelper(getContext()), m_profileRowId);

		byte[] imageData = brandingResource.getAsByteArray("imageData");
		if (imageData != null) {
			// decodeByteArray returns null for bytes it cannot decode, so bitmap can stay null
			// even when imageData is present.
			loaderResult.bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			m_logger.i("branding image loaded successfully");
		}

		Integer hasBgColor = brandingResource.getAsInteger("hasBgColor");
		if (hasBgColor != null) {
			// Any nonzero stored value counts as true, so 2 behaves like 1.
			boolean hasBgColorFlag = (hasBgColor != 0);
			Integer bgColor = brandingResource.getAsInteger("bgColor");
			if (bgColor != null) {
				loaderResult.bgColor = bgColor;
				// The flag is copied only together with a colour, so hasBgColor is true only when
				// both columns are present and the flag is nonzero.
				loaderResult.hasBgColor = hasBgColorFlag;
				m_logger.i("branding bg color read from db: " + loaderResult.bgColor + ", hex=0x" + Integer.toHexString(loaderResult.bgColor));
			}

			// transparency should not be supported here. 00 means transparent, hence convert it to opaque.
			if (Color.alpha(loaderResult.bgColor) == 0) {
				loaderResult.bgColor |= 0xff000000;
			}
		}

		Integer hasTextColor = brandingResource.getAsInteger("hasTextColor");
		if (hasTextColor != null) {
			boolean hasTextColorFlag = (hasTextColor != 0);
			Integer textColor = brandingResource.getAsInteger("textColor");
			if (textColor != null) {
				loaderResult.textColor = textColor;
				loaderResult.hasTextColor = hasTextColorFlag;
				m_logger.i("branding text color read from db: " + loaderResult.textColor + ", hex=0x" +  Integer.toHexString(loaderResult.textColor));
			}

			// transparency should not be supported here. 00 means transparent, hence convert it to opaque.
			if (Color.alpha(loaderResult.textColor) == 0) {
				loaderResult.textColor |= 0xff000000;
			}
		}

		return loaderResult;
    }

	public static class BrandingLoaderResult {
		public Bitmap bitmap;
        public int bgColor;
        public int textColor;
        public int errorCode;
        /**
         * These flags are package-private and default to false.
         */
        boolean hasBgColor;
        boolean hasTextColor;
	}
}
