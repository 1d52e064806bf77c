/*
 * Holds the four requirement lists gathered from one filter unit: features, screen attributes not
 * set to true, libraries and configuration entries. Each getter returns the live list, so
 * APKManifestParser fills the lists through the getters and ApplicationFilter reads those same
 * objects.
 */
package com.pelvaro.work.util.apk.manifest;

import java.util.ArrayList;

public class ApkManifest {
	private static final int INITIAL_ARRAYLIST_CAPACITY = 3;

	public ArrayList<ManifestUsesFeature> m_feature = new ArrayList<ManifestUsesFeature>(INITIAL_ARRAYLIST_CAPACITY);
	public ArrayList<String> m_notsupportedscreens = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
	public ArrayList<String> m_library = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);
	public ArrayList<String> m_configuration = new ArrayList<String>(INITIAL_ARRAYLIST_CAPACITY);

	public ArrayList<ManifestUsesFeature> getUsesFeatureList() {
		return m_feature;
	}

	public ArrayList<String> getNotSupportedScreenList() {
		return m_notsupportedscreens;
	}

	public ArrayList<String> getUsesLibraryList() {
		return m_library;
	}

	public ArrayList<String> getconfigurationList() {
		return m_configuration;
	}

	/**
	 * A feature without android:required counts as required. m_attsGlEsVersion stays 0 when the
	 * attribute is absent or not decimal.
	 */
	public final static class ManifestUsesFeature {
		String m_attsName;
		int m_attsGlEsVersion = 0;
		boolean m_bRequired = true; // 'required' is true by default

		public String geName() {
			return m_attsName;
		}

		public boolean getRequired() {
			return m_bRequired;
		}
	}
}
