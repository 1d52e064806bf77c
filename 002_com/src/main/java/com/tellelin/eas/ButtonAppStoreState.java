/*
 * Plain holder that pairs a Button with four strings: a package name, a version, a state and a
 * store type. It has only getters and setters and no logic or checks.
 */
package com.tellelin.eas;

import android.widget.Button;

public class ButtonAppStoreState {
	private Button buttonAppStoreState;
	private String packageName;
	private String version;
	/**
	 * Free text; nothing here limits which state values are allowed.
	 */
	private String stateButton;

	private String typeStore;

	/**
	 * The parameters take version before packageName, unlike the field order. Because both are
	 * String, swapped arguments at a call site still compile.
	 */
	public ButtonAppStoreState(Button buttonAppStoreState, String version,
			String packageName, String stateButton, String typeStore) {
		setButtonAppStoreState(buttonAppStoreState);
		setPackageName(packageName);
		setVersion(version);
		setStateButton(stateButton);
		setTypeStore(typeStore);
	}

	public void setButtonAppStoreState(Button buttonAppStoreState) {
		this.buttonAppStoreState = buttonAppStoreState;
	}

	public Button getButtonAppStoreState() {
		return buttonAppStoreState;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setStateButton(String stateButton) {
		this.stateButton = stateButton;
	}

	public String getStateButton() {
		return stateButton;
	}

	public void setTypeStore(String typeStore) {
		this.typeStore = typeStore;
	}

	public String getTypeStore() {
		return typeStore;
	}
}
