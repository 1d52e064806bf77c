package com.pelvaro.work.authcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.work.activities.SignInActivity.SignInMode;

/**
 * Parcelable bundle of what the sign-in screen needs: display mode, user name, attempt counts and
 * error text.
 */
public class AuthToUIData implements Parcelable
{
    private DisplayMode mode;
    
    //there can only be one username/password combination that the user may enter
    private String userName;
    
    //if we have at least one token without password
    private boolean forcePassword;
    
    // if we have at least one token with password
    private boolean hasFTUPassword;
    
    //indicates the current credential profile we are trying to login with
    private int profileRowId;
    
    //used to indicate if this activity should be returned to
    private boolean returnResult;
    
    //indicates whether we were requested to sign in for FTU, remote access change, etc
    private SignInMode requestedAuthType;
    
    //caller package name for FTU
    private String callingPackage;
    
    //indicates if the last attempt failed and if we should show an error for that
    private boolean showErrorForLastAttempt;
    
    //number of attempts allowed
    private int numberOfAttemptsAllowed;
    
    //mam legacy max attempts allowed - num of remaining PIN attempts available
    private int mamLegacyMaxAttemptsAllowed;
    
    private String authErrorString;

    /**
     * Required by Parcelable. It rebuilds objects through the Parcel constructor.
     */
    public static final Parcelable.Creator<AuthToUIData> CREATOR = new Creator<AuthToUIData>() {
        public AuthToUIData createFromParcel(Parcel source) {
            return new AuthToUIData(source);
        }

        public AuthToUIData[] newArray(int size) {
            return new AuthToUIData[size];
        }
    };

    /**
     * Enum Class indicating what MAG form elements we are currently rendering.
     */
    public enum DisplayMode
    {
        NUMERIC_PIN_ONLY,
        PASSCODE_ONLY,
        // Token only mode
        TOKEN_ONLY,
        // password field
        PASSWORD_ONLY,
        PASSWORD_AND_TOKEN,
        NUMERIC_PIN_AND_TOKEN,
        PASSCODE_AND_TOKEN,
        MDM_TOKEN_ONLY,
        PASSWORD_AND_MDM_TOKEN,
        /**
         * Display the same entry text field for url to invite, name, address, phone etc
         */
        INVITATION_URL_ONLY,
        /**
         * Display Input text box asking for credentials as text
         */
        TEXT_CREDENTIAL_ONLY,
        
        CREDENTIAL_TYPE_NOT_SUPPORTED;
    }

    /**
     * @param mode
     *            Value from the enumator AuthToUIData.DisplayMode.
     * @param hasFTUPassword
     *            True if the user is in first time login. False otherwise.
     * @param profileRowId
     *            the current credential profile's id.
     * @param returnResult
     *            whether the activity should return a result to the creator.
     * @param requestedAuthType
     *            SignInActivity.SignInMode if the activity was requested for first time tutorial or authentication.
     * @param callingPackage
     *            name of the calling package for first time login context.
     * @param forcePassword
     *            True if the password field should be visible otherwise false
     *            to hide the password box.
     */
    public AuthToUIData(DisplayMode mode,
            String userName,
            boolean hasFTUPassword, int profileRowId, boolean returnResult,
            SignInMode requestedAuthType, String callingPackage, 
            boolean showErrorForLastAttempt, int numberOfAttemptsAllowed, int mamLegacyMaxAttemptsAllowed, String authErrorString,
            boolean forcePassword)

    {
        this.mode = mode;
        this.userName = userName;
        this.hasFTUPassword = hasFTUPassword;
        this.profileRowId = profileRowId;
        this.returnResult = returnResult;
        this.requestedAuthType = requestedAuthType;
        this.callingPackage = callingPackage;
        this.showErrorForLastAttempt = showErrorForLastAttempt;
        this.numberOfAttemptsAllowed = numberOfAttemptsAllowed;
        this.mamLegacyMaxAttemptsAllowed = mamLegacyMaxAttemptsAllowed;
        this.authErrorString = authErrorString;
        this.forcePassword = forcePassword;
    }

    /**
     * Fields are read by position and must follow the exact order of writeToParcel. A mismatch
     * shifts every later field.
     */
    public AuthToUIData(Parcel source)
    {
        try
        {
            // A null mode is written as a placeholder that matches no constant, so valueOf throws
            // and the mode comes back null. An unknown name does the same.
            this.mode = DisplayMode.valueOf(source.readString());
        } catch (IllegalArgumentException e)
        {
            this.mode = null;
        }
        this.userName = source.readString();
        // Booleans travel as one byte: 0 is false, anything else is true.
        this.hasFTUPassword = (source.readByte() != 0);
        this.profileRowId = source.readInt();
        this.returnResult = (source.readByte() != 0);
        try
        {
            // Same null handling as the mode.
            this.requestedAuthType = SignInMode.valueOf(source.readString());
        } catch (IllegalArgumentException e)
        {
            this.requestedAuthType = null;
        }
        this.callingPackage = source.readString();
        this.showErrorForLastAttempt = (source.readByte() != 0);
        this.numberOfAttemptsAllowed = source.readInt();
        this.mamLegacyMaxAttemptsAllowed = source.readInt();
        this.authErrorString = source.readString();
        this.forcePassword = (source.readByte() != 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor. A new field must be added at the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Enums are written by name, not ordinal. Reordering constants does not change what is
        // read back, but renaming one makes it read back as null.
        dest.writeString(this.mode == null? "" : this.mode.name());
        dest.writeString(this.userName);
        dest.writeByte((byte) (this.hasFTUPassword ? 1 : 0));
        dest.writeInt(this.profileRowId);
        dest.writeByte((byte) (this.returnResult ? 1 : 0));
        dest.writeString(requestedAuthType != null? requestedAuthType.name(): "");
        dest.writeString(this.callingPackage);
        dest.writeByte((byte) (this.showErrorForLastAttempt ? 1 : 0));
        dest.writeInt(this.numberOfAttemptsAllowed);
        dest.writeInt(this.mamLegacyMaxAttemptsAllowed);
        dest.writeString(this.authErrorString);
        dest.writeByte((byte) (this.forcePassword ? 1 : 0));
    }

    public DisplayMode getMode()
    {
        return this.mode;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public boolean isForcePassword()
    {
        return forcePassword;
    }

    public boolean hasFTUPassword()
    {
        return hasFTUPassword;
    }

    public int getProfileRowId()
    {
        return profileRowId;
    }

    public boolean getShowErrorForLastAttempt()
    {
        return showErrorForLastAttempt;
    }
    
    public int getNumOfAttemptsAllowed()
    {
        return numberOfAttemptsAllowed;
    }
    
    public int getMamLegacyMaxAttemptsAllowed()
    {
        return mamLegacyMaxAttemptsAllowed;
    }
    
    public String getAuthErrorString()
    {
        return authErrorString;
    }


}
