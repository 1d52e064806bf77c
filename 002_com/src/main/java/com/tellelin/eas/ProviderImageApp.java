/*
 * Plain holder that ties an integer id, package name, version, size and a pending flag to an
 * ImageView. The view is not a constructor argument and stays null until setImageView is called.
 */
package com.tellelin.eas;

import android.widget.ImageView;

public class ProviderImageApp {
	/**
	 * The initial 0 values here and on size are always replaced, because the only constructor
	 * assigns both fields.
	 */
	private int id = 0;
	private String packageName;
	private String version;
	private ImageView imageView;
	private int size=0;
	/**
	 * Starts false but is always set by the constructor; setPendingAskIcone can flip it
	 * afterwards.
	 */
	private boolean pendingAskIcone ;
	
	public ProviderImageApp(int idNumber, String packageName,String version, int size, boolean pendingAskIcone){
		this.id = idNumber;
		this.packageName = packageName;
		this.version = version;
		this.size = size;
		this.pendingAskIcone = pendingAskIcone;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public void setPendingAskIcone(boolean pendingAskIcone) {
		this.pendingAskIcone = pendingAskIcone;
	}

	public boolean isPendingAskIcone() {
		return pendingAskIcone;
	}

}
