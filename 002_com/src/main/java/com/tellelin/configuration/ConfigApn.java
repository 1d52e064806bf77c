package com.tellelin.configuration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * Writes one APN row into the telephony carriers table from two parallel lists, where the value at
 * index i belongs to the key at index i. It can also delete rows by name.
 */
public class ConfigApn{
	
	private static TelephonyManager telManager;
	private ArrayList<String> clesApn = null;
	private ArrayList<String> valeurApn = null;
	private Context mCont;
    private Cursor mCursor;
    private String mName,mPort,mProxy,mServer,mApn,mUser,mPassword,mMmsPort,mMmsProxy,mMmsc,mApnType,mAuthVal;
	

	/**
	 * The lists are kept by reference, so configure() changes the caller's key list. The
	 * TelephonyManager is static, so the most recently constructed instance supplies it to every
	 * instance.
	 */
	public ConfigApn(ArrayList<String> cleApn,ArrayList<String> valeurApn,Context cont,TelephonyManager tel) {
		super();
		this.clesApn=cleApn;
		this.valeurApn=valeurApn;
		this.mCont=cont;
		ConfigApn.telManager=tel;

	}
	
   public static final class Carriers implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
            Uri.parse("content://telephony/carriers");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "name ASC";
        
        /**
         * The name of the APN
         * <P>Type: TEXT</P>
         */
        public static final String NAME = "name";
        
        /**
         * The server of the APN
         * <P>Type: TEXT</P>
         */
        public static final String SERVER = "server";


        /**
         * The APN
         * <P>Type: TEXT</P>
         */
        public static final String APN = "apn";

        /**
         * The proxy address of the APN
         * <P>Type: TEXT</P>
         */
        public static final String PROXY = "proxy";
        
        /**
         * The proxy port of the APN
         * <P>Type: TEXT</P>
         */
        public static final String PORT = "port";

        /**
         * The user name of the APN
         * <P>Type: TEXT</P>
         */
        public static final String USER = "user";
        
        /**
         * The password of the APN
         * <P>Type: TEXT</P>
         */
        public static final String UNIQUE_KEY = "password"; 
        
        /**
         * The MCC (mobile country code) of the APN
         * <P>Type: TEXT</P>
         */
        public static final String MCC = "mcc";
        
        /**
         * The MNC (mobile network code) of the APN
         * <P>Type: TEXT</P>
         */
        public static final String MNC = "mnc";
        
        /**
         * The numeric name (MCC+MNC) of the APN
         * <P>Type: TEXT</P>
         */
        public static final String NUMERIC = "numeric";
        
        /**
         * The mmsproxy address of the APN
         * <P>Type: TEXT</P>
         */
        public static final String MMSPROXY = "mmsproxy";
        
        /**
         * The mms port of the APN
         * <P>Type: TEXT</P>
         */
        public static final String MMSPORT = "mmsport";

        /**
         * The mmsc address of the APN
         * <P>Type: TEXT</P>
         */
        public static final String MMSC = "mmsc";
        
        /**
         * The type of the APN
         * <P>Type: TEXT</P>
         */
        public static final String TYPE = "type";
        
        /**
         * The authentication type of the APN
         * <P>Type: Int </P>
         */
        public static final String AUTH_TYPE = "authtype";
    }
   
    /**
     * Columns are looked up with getColumnIndex, so reordering this array does not break
     * configure().
     */
    private static final String[] sProjection = new String[] {
        Carriers._ID,        //0
        Carriers.NAME,       //1
        Carriers.APN,        //2
        Carriers.PROXY,      //3
        Carriers.PORT,       //4
        Carriers.USER,       //5
        Carriers.SERVER,     //6
        Carriers.UNIQUE_KEY, //7
        Carriers.MMSC,       //8
        Carriers.MCC,        //9
        Carriers.MNC,        //10
        Carriers.NUMERIC,    //11
        Carriers.MMSPROXY,   //12
        Carriers.MMSPORT,    //13
        Carriers.AUTH_TYPE,  //14
        Carriers.TYPE,       //15
    };
    
    /**
     * The APN name is the key at this index, not its value.
     */
    private static final int NOM_APN = 1;
	
	/**
	 * If the first value is "delete", every row whose name matches is removed. Otherwise a row
	 * with that name is updated, or a new one is inserted. The method always returns 0.
	 */
	public int configure(){
		String _id = "";
		String cle="";
		String valeur="";
		String mcc = "";
		String mnc = "";
		boolean modifier = false;
		
		//si delete
		if(!(valeurApn.get(0).equals("delete"))){
			//*********** recuperation des preferences APN
			for(int i=0;i<clesApn.size();i++){
				// The name key is removed from the key list only; the value list keeps all its
				// entries.
				if(i == NOM_APN){ 
					cle = clesApn.get(i);
					mName = cle;
					clesApn.remove(i); 
				}
			}
			
			for(int i=clesApn.size()-1;i>=0;i--){
				if(clesApn.get(i).equals("CM_GPRSentries") || clesApn.get(i).equals("DevSpecificCellular")){
					clesApn.remove(i);
				}
			}
			
			//verification de la validite des parametres
			cle = clesApn.get(0);
			valeur = valeurApn.get(0);
			
			// Keys are matched by position against the value list. Unknown keys are ignored, and a
			// repeated key keeps its last value. A field whose key is absent keeps whatever this
			// instance held before, which is null on the first run.
			for(int i=0;i<clesApn.size();i++){
				if(clesApn.get(i).equals("UserName"))
					mUser = valeurApn.get(i);
				if(clesApn.get(i).equals("Password"))
					mPassword = valeurApn.get(i);
				if(clesApn.get(i).equals("GPRSInfoAccessPointName"))
					mApn = valeurApn.get(i);
				if(clesApn.get(i).equals("Proxy"))
					mProxy = valeurApn.get(i);
				if(clesApn.get(i).equals("ProxyPort"))
					mPort = valeurApn.get(i);
				if(clesApn.get(i).equals("Server"))
					mServer = valeurApn.get(i);
				if(clesApn.get(i).equals("MMSC"))
					mMmsc = valeurApn.get(i);
				if(clesApn.get(i).equals("MMSProxy"))
					mMmsProxy = valeurApn.get(i);
				if(clesApn.get(i).equals("MMSPort"))
					mMmsPort = valeurApn.get(i);
				if(clesApn.get(i).equals("APNType"))
					mApnType = valeurApn.get(i);
				if(clesApn.get(i).equals("AuthType"))
					mAuthVal = valeurApn.get(i);
			}
		
			/********************** Verifie si une APN existe deja  ***********************************/			
			mCursor = mCont.getContentResolver().query(Carriers.CONTENT_URI,sProjection,null,null,null);
			
			int nameColumn = mCursor.getColumnIndex(Carriers.NAME);
			int Colomn_id = mCursor.getColumnIndex(Carriers._ID);
			
			// If several rows share the name, the id of the last one is used for the update.
			if(mCursor.moveToFirst()){
				do{
					if((mCursor.getString(nameColumn)).equals(mName)){
						_id = mCursor.getString(Colomn_id);
						modifier = true;
					}
				}while(mCursor.moveToNext());
			}
			mCursor.close();
			//recuperation mnc et mcc
			String ope = netOpe();
			if(ope != null && ope.length() >= 3){
				mnc = ope.substring(3);
				mcc = ope.substring(0,3);
			}
			
			ContentValues values = new ContentValues();
	        values.put(Carriers.NAME,mName);
	        values.put(Carriers.APN, mApn);
	        values.put(Carriers.USER,mUser);
	        values.put(Carriers.UNIQUE_KEY,mPassword);
	        values.put(Carriers.MCC,mcc);
	        values.put(Carriers.MNC,mnc);
	        values.put(Carriers.NUMERIC,netOpe());
	        values.put(Carriers.PROXY,mProxy);
	        values.put(Carriers.PORT,mPort);
	        values.put(Carriers.SERVER,mServer);
	        values.put(Carriers.MMSC,mMmsc);
	        values.put(Carriers.MMSPROXY, mMmsProxy);
	        values.put(Carriers.MMSPORT,mMmsPort);
	        values.put(Carriers.TYPE, mApnType);
	        // Without an "AuthType" key the type is -1 (not set); a value that is not numeric makes
	        // Integer.parseInt throw NumberFormatException.
	        values.put(Carriers.AUTH_TYPE,mAuthVal == null ? -1 : Integer.parseInt(mAuthVal));
	        
			if(modifier){
				String where = Carriers._ID+" = "+_id;
				mCont.getContentResolver().update(Carriers.CONTENT_URI,values,where,null);
			}else{
				mCont.getContentResolver().insert(Carriers.CONTENT_URI,values);
			}
		}
		else{
			//cas ou la fonction delete APN a ete invoquee
			//*********** recuperation des preferences APN
			mCursor = mCont.getContentResolver().query(Carriers.CONTENT_URI,sProjection,null,null,null);

			int nameColumn = mCursor.getColumnIndex(Carriers.NAME);
			int Colomn_id = mCursor.getColumnIndex(Carriers._ID);

			// In the delete case the name key stays in the list.
			for(int i=0;i<clesApn.size();i++){
				if(i == NOM_APN){ 
					cle = clesApn.get(i);
					mName = cle;
				} 
			}
			//puis on supprime tous les apns qui ont le nom= "cle"
			if(mCursor.moveToFirst()){
				do{
					if((mCursor.getString(nameColumn)).equals(mName)){   
						String where = Carriers._ID+" = "+mCursor.getString(Colomn_id);
						mCont.getContentResolver().delete(Carriers.CONTENT_URI, where,null);

					}
				}while(mCursor.moveToNext());
			}
			mCursor.close();
		}

		return 0;
	}
	
	private String netOpe(){

		return telManager.getSimOperator();

	}
	

}
