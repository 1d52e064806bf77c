package com.tellelin.android.singletons;

import com.pelvaro.work.IUIActivityCallback;

/**
 * This class is used to maintain a singleton of information needed by the calling classes
 * 
 */
public class TellelinSingletonManager {

	/**
	 * Stays null until the first getInstance call creates the single instance.
	 */
	private static TellelinSingletonManager tellelinSingletonManagerInstance = null;

	private IUIActivityCallback baseActivity = null;

	public boolean dialogShown = true;

	public boolean ISDIALOGSHOWN = true;

	private boolean isActive = false;
	
	/**
	 * private constructor
	 */
	private TellelinSingletonManager() {

	}

	/**
	 * Entry point for TellelinSingletonManager
	 * 
	 * @return an instance of the TellelinSingletonManager object
	 */
	public static TellelinSingletonManager getInstance() {
		if (tellelinSingletonManagerInstance == null) {
			tellelinSingletonManagerInstance = new TellelinSingletonManager();
		}
		
		return tellelinSingletonManagerInstance;
	}
	
	/**
	 * Gets the current active status
	 */
	public boolean getCurrentActiveStatus() {
		return isActive;
	}
	/**
	 * Sets the current instance of the Base Activity currently active
	 */
	public void setBaseActivityInstance(IUIActivityCallback baseActivity) {
		// Keeps this reference until the next call replaces it; passing null clears it.
		this.baseActivity = baseActivity;
	}

	/**
	 * Returns the current instance of the Base Activity currently active
	 * 
	 */
	public IUIActivityCallback getBaseActivityInstance() {
		return this.baseActivity;
	}

	/**
	 * Always throws, so the single instance can never be copied through clone.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
