/*
 * Holds the outcome of a login call and passes it between Android components as a Parcelable. The
 * JWT is turned into a bearer value and a ready-made Authorization header. The parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.pelvaro.work.common.discover.multimode.authentication.token

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.pelvaro.work.common.discover.multimode.extensions.readBooleanCompat
import com.pelvaro.work.common.discover.multimode.extensions.readStringOrThrow
import com.pelvaro.work.common.discover.multimode.extensions.writeBooleanCompat

@Keep
data class LoginResponse(
    val jwtToken: String,
    val success: Boolean,
    val message: String = "",
    val username: String = ""
) : Parcelable {

  /**
   * For jwtToken "abc", bearer is "CemAuth Bearer abc", and asHeader holds the single pair
   * ("Authorization", that string). Both are set at construction and are not parcelled, so they
   * are rebuilt from jwtToken when the object is read back.
   */
  val bearer = "CemAuth Bearer $jwtToken"
  val asHeader = listOf("Authorization" to bearer)

  constructor(parcel: Parcel) : this(
      parcel.readStringOrThrow(),
      parcel.readBooleanCompat(),
      parcel.readStringOrThrow(),
      parcel.readStringOrThrow()
  )

  @SuppressWarnings("FunctionOnlyReturningConstant")
  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
    writeString(jwtToken)
    writeBooleanCompat(success)
    writeString(message)
    writeString(username)
  }

  companion object CREATOR : Parcelable.Creator<LoginResponse> {
    override fun createFromParcel(parcel: Parcel): LoginResponse {
      return LoginResponse(parcel)
    }

    override fun newArray(size: Int): Array<LoginResponse?> {
      return arrayOfNulls(size)
    }
  }
}
