package com.pelvaro.work.common.discover.multimode.authentication

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.pelvaro.work.authcontroller.AuthToUIData.DisplayMode
import com.pelvaro.work.common.discover.multimode.extensions.readBooleanCompat
import com.pelvaro.work.common.discover.multimode.extensions.readStringOrThrow
import com.pelvaro.work.common.discover.multimode.extensions.writeBooleanCompat

/**
 * Configuration parameters required to configure the authentication UI, which will handle the
 * authentication with an auth gateway.
 *
 * @param serverUrlStr The server URL as a string.
 * @param username The username of the user.
 * @param hasKnownPassword True if the password is already known, false otherwise.
 * @param offlinePin The offline pin.
 * @param displayMode Specifies the UI/UX requirement that needs to be displayed in the
 * authentication dialog.
 * @param subtitleStringId The authentication subtitle message string resource ID.
 * @param errorString The error of any form that needs to be shown to the user. Null is a
 * legit value.
 * @param invitationToken The invitation token used during the invitation flow.
 */
data class AuthenticationConfigurationParams(
    val serverUrlStr: String,
    val username: String? = null,
    val hasKnownPassword: Boolean = false,
    val offlinePin: String? = null,
    val displayMode: DisplayMode = DisplayMode.CREDENTIAL_TYPE_NOT_SUPPORTED,
    @StringRes val subtitleStringId: Int,
    val errorString: String? = null,
    val invitationToken: String? = null
) : Parcelable {
    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field. A null server URL makes reading throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readStringOrThrow(),
        parcel.readString(),
        parcel.readBooleanCompat(),
        parcel.readString(),
        readDisplayMode(parcel.readString()),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serverUrlStr)
        parcel.writeString(username)
        // Booleans go through the compat helper and must be read back with readBooleanCompat.
        parcel.writeBooleanCompat(hasKnownPassword)
        parcel.writeString(offlinePin)
        // The display mode travels as its enum name, so renaming a constant breaks reading parcels
        // written under the old name.
        parcel.writeString(writeDisplayMode(displayMode))
        parcel.writeInt(subtitleStringId)
        parcel.writeString(errorString)
        parcel.writeString(invitationToken)
    }

    /**
     * Zero: none of the written fields carries a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationConfigurationParams> {
        override fun createFromParcel(parcel: Parcel): AuthenticationConfigurationParams {
            return AuthenticationConfigurationParams(parcel)
        }

        override fun newArray(size: Int): Array<AuthenticationConfigurationParams?> {
            return arrayOfNulls(size)
        }

        /**
         * A null name falls back to the same default as the constructor; an unknown name makes
         * valueOf throw IllegalArgumentException.
         */
        private fun readDisplayMode(readString: String?): DisplayMode {
            return readString?.let {
                DisplayMode.valueOf(it)
            } ?: DisplayMode.CREDENTIAL_TYPE_NOT_SUPPORTED
        }

        private fun writeDisplayMode(displayMode: DisplayMode?) : String {
            return displayMode?.toString() ?: DisplayMode.CREDENTIAL_TYPE_NOT_SUPPORTED.toString()
        }
    }

}
