package com.tellelin.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.communication.KernelService;
import com.tellelin.eas.ButtonAppStoreState;
import com.tellelin.eas.ProviderImageApp;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This class aggregates the different information of apps,
 * it is the BaseAdapter used for the listview.
 */
public class ListSeparer extends BaseAdapter {
	
	public Context mContext = null;
	Logger logger = Logger.getLogger(this.getClass());

	private final LayoutInflater inflate;
	private Vector<ContainerList> listAdapt;
	
	/**
	 * Null when the two-argument constructor is used, and prepareIconApp then shows the default
	 * launcher icon.
	 */
	private Map<Integer, Bitmap> bitmapsIconApp;

	
		
    public ListSeparer(Context context, Vector<ContainerList> listAdaptCont) {
    		super();
            this.mContext = context;
            this.listAdapt = listAdaptCont;
            inflate = LayoutInflater.from(context);
            
    } 
    
    /**
     * The contructor for the object ListSeparer.
     * It contains the labelisation section for list when displayed
     * and the information of applications too.
     * @param context - android context
     * @param listAdaptCont - vector of ContainerList which contain the information of applications,
     * 	titles in multiple position in display.
     * @param appLabeled - Map of key string for identifying application and the display label
     * @param bitmapsIconApp - map of bitmap of the application : bitmap is get in order to put on the display
     * 	the image of application.
     */
    public ListSeparer(Context context, Vector<ContainerList> listAdaptCont,
    					Map<String, Bitmap> appLabeled,
    					Map<Integer, Bitmap> bitmapsIconApp) {
    		super();
            this.mContext = context;
            this.listAdapt = listAdaptCont;
            inflate = LayoutInflater.from(context);
            this.bitmapsIconApp=bitmapsIconApp;
    } 
            

    /**
     * It returns the ContainerList at the given position
     * @return the ContainerList of the vector
     */
    public Object getItem(int position) {
            return listAdapt.get(position);
    }

    /**
     *  It returns the vector of containerlist size.
     */
    public int getCount() {
            return listAdapt.size();
    } 

    /**
     * It returns the id of view, in this case is the position in the vector. 
     */
    public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay with an entry when the vector
            // changes.
            return position;
    }
    
    /**
     * Get the position on the display and configuration the live display in function of
     * ContainerList
     */
    public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new view. The branches below are
            // not exclusive by else. With the flag sets the ContainerList constructors produce,
            // exactly one matches, and a later match would replace a view built earlier.
            View vue=null;
            // On recupere l'information : chainee et image;
            ContainerList containList = listAdapt.get(position);
            // Preparation du titre en caption.
            if ((containList.isPresencetitre())&&(!containList.isAppTitreFlag())&&(!containList.isAppFlag())){
	            vue = inflate.inflate(containList.getLayoutResContent(),
	                            parent, false);
	    		TextView header = (TextView) vue.findViewById(R.id.list_header_title);
	    		header.setText(containList.getTitreContent());
            }
    		
    		//Preparation du titre et du caption d'une application.
    		if ((!containList.isPresenceIm())&&(!containList.isPresencetitre())&&(!containList.isAppTitreFlag())&&(!containList.isAppFlag())){
    			vue = inflate.inflate(containList.getLayoutResContent(),
                        parent, false);
    			TextView titre = (TextView) vue.findViewById(R.id.list_complex_title);
    			titre.setText(containList.getTitreContent());
    			TextView caption = (TextView) vue.findViewById(R.id.list_complex_caption);
    			caption.setText(containList.getCaptionContent());
    		}

    		// Preparation du titre, caption, de l'image et du titre de l'header.
    		if ((containList.isPresenceIm())&&(!containList.isAppTitreFlag())&&(!containList.isAppFlag())){
    			vue = inflate.inflate(containList.getLayoutResContent(),
                            parent, false);
    			TextView titre = (TextView) vue.findViewById(R.id.list_complex_title);
        		// Titles longer than 22 characters get text size 20, so a 23-character title is
        		// the first to shrink.
        		if (containList.getTitreContent().length() > 22)
        			titre.setTextSize(20);
        		titre.setText(containList.getTitreContent());
        		TextView caption = (TextView) vue.findViewById(R.id.list_complex_caption);
        		caption.setText(containList.getCaptionContent());
        		caption.setTextColor(android.graphics.Color.BLACK);
        		
        		// Preparation du titre de l'header.
                TableLayout tblLay = (TableLayout) vue.findViewById(R.id.TableLayout01);
                tblLay.setMinimumWidth(containList.getWidthTextCont());
                
                // Afichage de l'image
                ImageView imageView =
                    		(ImageView) vue.findViewById(R.id.ImageView01);
    			imageView.setImageResource(containList.getImageResCont());	
    		}
    				
    		// Preparation du titre de l'header.
    		if (containList.isAppTitreFlag()){
        			vue = inflate.inflate(containList.getLayoutResContent(),
        					parent, false);
        	}
    		
    		if (containList.isAppFlag()){
    			vue = inflate.inflate(containList.getLayoutResContent(),
						parent, false);
    			// title or package if no title
    			TextView textView1 = (TextView) vue.findViewById(R.id.textView1);
    			// A null app title falls back to the package name.
    			if (containList.getTitreApp() == null) {
    				textView1.setText(containList.getPackageName());
    			} else {
    				textView1.setText(containList.getTitreApp());
    			}
    			
    			// version
    			TextView textView2 = (TextView) vue.findViewById(R.id.textView2);
    			// A non-empty versionDisplay wins over versionApp. After this, a versionApp of "X"
    			// blanks the text even over versionDisplay, so versionApp must not be null.
    			if (containList.getVersionDisplay() != null && !containList.getVersionDisplay().equals("")) {
    				textView2.setText(containList.getVersionDisplay());
    			} else {
    				textView2.setText(containList.getVersionApp());
    			}
    			// Amelioration for the X version
    			if (containList.getVersionApp().equals("X"))
    				textView2.setText("");
    			
    			// For the context button.
    			TextView textView3 = (TextView) vue.findViewById(R.id.textView3);
    			// Package name, version and store type are kept in the row as transparent text of
    			// size 0.2, invisible but still readable from the view.
    			textView3.setText(containList.getPackageName());
    			textView3.setTextSize(0.2f);
    			textView3.setTextColor(android.graphics.Color.TRANSPARENT);
    			TextView textView4 = (TextView) vue.findViewById(R.id.textView4);
    			textView4.setText(containList.getVersionApp());
    			textView4.setTextSize(0.2f);
    			textView4.setTextColor(android.graphics.Color.TRANSPARENT);
    			TextView textView5 = (TextView) vue.findViewById(R.id.textView5);
    			textView5.setText(containList.getTypeStore());
    			textView5.setTextSize(0.2f);
    			textView5.setTextColor(android.graphics.Color.TRANSPARENT);
    			
    			// button image display
    			Button button1 = (Button) vue.findViewById(R.id.button1);
    			ImageView imageView = (ImageView) vue.findViewById(R.id.imageView1);
	            prepareButtonApp(containList, button1,null); 
	            prepareIconApp(containList, imageView);
    		}
            
            return vue;
    } 
    
    /**
     * Method for preparing the display of the icon in the application part.
     * If no bitmap map is available the displayed image is the default one.
     * @param containList
     * @param imageView
     */
    private void prepareIconApp(ContainerList containList,
			ImageView imageView) {
    	
		// Every provider with the same package and version keeps this ImageView to update it
		// later. With a bitmap map, the bitmap keyed by the provider id is shown, and an id
		// missing from the map yields null.
		for (ProviderImageApp providerImageApp : KernelService.providerImageApps) {
			if ((providerImageApp.getPackageName().equals(containList.getPackageName()))&&
    				(providerImageApp.getVersion().equals(containList.getVersionApp()))){
				// add imageView to update later
    			providerImageApp.setImageView(imageView);
    			if (bitmapsIconApp!=null) {
    				imageView.setImageBitmap(bitmapsIconApp.get(providerImageApp.getId()));
    			} else {
    				// The default icon is decoded from the entry's Resources, which the
    				// application constructor sets.
    				Bitmap defaut = BitmapFactory.decodeResource(containList.getRes(), R.mipmap.ic_launcher);
    				imageView.setImageBitmap(defaut);
    			}
    			
    		}
    	}
    	
    }
    
    /**
     * Button preparation, depending of the state of the application
     * @param containList
     * @param button1
     */
    private void prepareButtonApp(ContainerList containList,
			Button button1, Bitmap buttonApp) {
    	
    	
    	// titreButton must be non-null. Installed and Pending disable the button, while Install
    	// and Updated leave it enabled. Any other value leaves the layout's own text.
    	if (containList.getTitreButton().equals("Installed")) {
		   button1.setClickable(false);
		   button1.setEnabled(false);
		   button1.setText(R.string.listAppTitreInstalled);
    	}
    	if (containList.getTitreButton().equals("Pending")) {
 		   button1.setText(R.string.listAppTitrePending);
 		   button1.setClickable(false);
 		   button1.setEnabled(false);
 	    	// Each pending-install entry with matching package and version gets this button, so
 	    	// its state can be changed later.
 	    	for (ButtonAppStoreState buttonAppStoreState : KernelService.appButtonPendingInstall) {
 	    		if ((buttonAppStoreState.getPackageName().equals(containList.getPackageName()))&&
 	    			(buttonAppStoreState.getVersion().equals(containList.getVersionApp()))){
 	    			buttonAppStoreState.setButtonAppStoreState(button1);
 	    		}
 	    	}
    	}
    	if (containList.getTitreButton().equals("Install")) {
    		button1.setText(R.string.listAppTitreInstall);
    	}
    	if (containList.getTitreButton().equals("Updated")) {
    		button1.setText(R.string.listAppTitreUpdate);
			// The update text is shrunk to size 11 when the default locale's display language is
			// "français".
			if (Locale.getDefault().getDisplayLanguage().equals("fran\u00e7ais")){
		   		   button1.setTextSize(11);
		   	   }
    	}

    	
    }
}
