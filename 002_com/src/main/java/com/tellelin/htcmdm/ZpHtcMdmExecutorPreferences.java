package com.tellelin.htcmdm;

/**
 * Note that these are *public instance variables*, which is nicely 'old-school'.
 */
public final class ZpHtcMdmExecutorPreferences {


	
	public String fileBasedInteractionTestDirName = null;
	/**
	 * purge directory at start
	 */
	public boolean purgeFileBasedInteractionTestDirAtStartup = false;

	/**
	 * Defaults to false. Set to true for simulation/testing.
	 */
	public boolean supportSimulationOfHtcMdmApi = false;

	
	public boolean hashSecretsInLog = true;



	/**
	 * Every field keeps its declared default; callers set the public fields directly after
	 * construction.
	 */
	public ZpHtcMdmExecutorPreferences() {

	}



}
