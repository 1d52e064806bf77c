/*
 * Holds one row of the app list shown by ListSeparer. The constructor used decides the row's kind
 * by setting the flags presenceIm, presencetitre, isAppTitreFlag and isAppFlag.
 * ListSeparer.getView tests those flags to choose which views of the row's layout to fill: a
 * header, a title with caption, a title with caption and image, a bare section title, or an
 * application row with its button and icon. The header and caption fields have no setters, so
 * those rows are fixed once built.
 */
package com.tellelin.gui;

import android.content.res.Resources;

/**
 * Holds the data of one entry displayed by ListSeparer :
 * a header, a title with caption, or an application.
 *
 */
public class ContainerList {
	private String titreContent;
	private int layoutResContent;
	/**
	 * True only after the five-argument constructor; getView then also sets the image and the
	 * table's minimum width.
	 */
	private boolean presenceIm;
	/**
	 * True only after the two-argument constructor, which makes getView put titreContent into
	 * list_header_title.
	 */
	private boolean presencetitre;
	private String captionContent;


	// If header presence
	private int imageResCont;
	/**
	 * Applied by getView as the minimum width of TableLayout01 in image rows.
	 */
	private int widthTextCont;
	
	// If app information presence
	private String titreApp;
	private String versionApp;
	private int imageRes;
	/**
	 * Used to decode the default launcher icon when ListSeparer was given no bitmap map.
	 */
	private Resources res;
	private String titreButton;
	private int  sizeWidht;
	
	// For appTitreFlag display
	private boolean isAppTitreFlag = false;
	private String titre;
	
	// For app display with information
	private boolean isAppFlag = false;
	/**
	 * Written, with packageName and versionApp, into tiny transparent text views of an app row.
	 */
	private String typeStore;
	private String packageName;
	private String description;
	/**
	 * Null or empty makes getView show versionApp instead; a versionApp of "X" blanks the version
	 * text either way.
	 */
	private String versionDisplay=null;
	
	/**
	 * This is for the exemple constructor.
	 * @param titreContent - the content of the title
	 * @param layoutResContent - the id layout of the title
	 */
	public ContainerList(String titreContent, int layoutResContent) {
		super();
		this.titreContent = titreContent;
		this.layoutResContent = layoutResContent;
		this.presenceIm = false;
		this.presencetitre = true;
	}
	
	public ContainerList(String titre, String caption, int layoutResContent) {
		super();
		this.titreContent = titre;
		this.captionContent = caption;
		this.layoutResContent = layoutResContent;
		this.presenceIm = false;
		this.presencetitre = false;
	}
	
	/**
	 * getView draws a title longer than 22 characters at text size 20, so a 23-character title is
	 * shrunk.
	 */
	public ContainerList(String titre, String caption, int imageResCont, int widthTextCont, int layoutResContent) {
		super();
		this.titreContent = titre;
		this.captionContent = caption;
		this.imageResCont = imageResCont;
		this.layoutResContent = layoutResContent;
		this.widthTextCont = widthTextCont;
		this.presenceIm = true;
		this.presencetitre = false;
	}
	
	public int getWidthTextCont() {
		return widthTextCont;
	}

	public String getTitreContent() {
		return titreContent;
	}

	public int getLayoutResContent() {
		return layoutResContent;
	}

	public boolean isPresenceIm() {
		return presenceIm;
	}

	public boolean isPresencetitre() {
		return presencetitre;
	}

	public String getCaptionContent() {
		return captionContent;
	}

	public int getImageResCont() {
		return imageResCont;
	}
	
	/**
	 * Builds an application row: presenceIm and presencetitre stay false, and isAppFlag alone
	 * routes getView to the app branch. titreButton and versionApp must be non-null, since getView
	 * and prepareButtonApp call equals on them; titreButton is matched against Installed, Pending,
	 * Install and Updated. A null titreApp makes the row show packageName.
	 */
	public ContainerList(String titreApp, String versionApp,
			String typeStore,  String packageName,String titreButton,
			int imageRes, int layoutResContent, Resources res, int sizeWidht) {
		super();
		setTitreApp(titreApp);
		setVersionApp(versionApp);
		setTitreButton(titreButton);
		setImageRes(imageRes);
		this.layoutResContent = layoutResContent;
		setRes(res);
		setSizeWidht(sizeWidht);
		setAppFlag(true);
		setTypeStore(typeStore);
		setPackageName(packageName);
	}
	
	/**
	 * Constructer for contructing the Object ContainerList
	 * @param appTitreFlag - boolean to now if it's a titre or an App
	 * @param titre - the title
	 * @param layoutResContent - id of the layout value
	 */
	public ContainerList(boolean appTitreFlag, String titre, int layoutResContent) {
		super();
		setAppTitreFlag(appTitreFlag);
		setTitre(titre);
		this.layoutResContent = layoutResContent;
	}
	
	public void setTitreApp(String titreApp) {
		this.titreApp = titreApp;
	}

	public String getTitreApp() {
		return titreApp;
	}

	public void setVersionApp(String versionApp) {
		this.versionApp = versionApp;
	}

	public String getVersionApp() {
		return versionApp;
	}

	public void setImageRes(int imageRes) {
		this.imageRes = imageRes;
	}
	
	public int getImageRes() {
		return imageRes;
	}

	public void setRes(Resources res) {
		this.res = res;
	}

	public Resources getRes() {
		return res;
	}
	
	public void setTitreButton(String titreButton) {
		this.titreButton = titreButton;
	}
	
	public String getTitreButton() {
		return titreButton;
	}

	public void setSizeWidht(int sizeWidht) {
		this.sizeWidht = sizeWidht;
	}

	public int getSizeWidht() {
		return sizeWidht;
	}
	
	public void setTitre(String titre) {
		this.titre = titre;
	}
	
	public String getTitre() {
		return titre;
	}
	
	public void setAppTitreFlag(boolean isAppTitreFlag) {
		this.isAppTitreFlag = isAppTitreFlag;
	}

	public boolean isAppTitreFlag() {
		return isAppTitreFlag;
	}

	public void setAppFlag(boolean isAppFlag) {
		this.isAppFlag = isAppFlag;
	}

	public boolean isAppFlag() {
		return isAppFlag;
	}

	public void setTypeStore(String typeStore) {
		this.typeStore = typeStore;
	}

	public String getTypeStore() {
		return typeStore;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setVersionDisplay(String versionDisplay) {
		this.versionDisplay = versionDisplay;
	}

	public String getVersionDisplay() {
		return versionDisplay;
	}
}
