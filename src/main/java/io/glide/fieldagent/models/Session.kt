/*
 * Pairs a BackUser with an auth token and makes the pair Parcelable by hand, handing the user's
 * part of the parcel to BackUser's own writer and CREATOR.
 */
package io.glide.fieldagent.models

import android.os.Parcel
import android.os.Parcelable

data class Session(
    val backUser: BackUser,
    val authToken: String
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The write order must mirror createFromParcel: user fields first, then the token, or reading
     * misaligns.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        backUser.writeToParcel(out, flags)
        out.writeString(authToken)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Session> {
            // The !! throws if a null token was read.
            override fun createFromParcel(parcel: Parcel) =
                Session(BackUser.CREATOR.createFromParcel(parcel), parcel.readString()!!)

            override fun newArray(size: Int): Array<Session?> {
                return arrayOfNulls(size)
            }
        }

        val default = Session(BackUser.johnDoe, "")
    }
}
