/*
 * A company's id and name, passed through a Parcel. writeToParcel writes them in the order id then
 * name, and CREATOR reads them back in the same order.
 */
package io.glide.fieldagent.models

import android.os.Parcel
import android.os.Parcelable

data class Company(
    val id: String,
    val name: String,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Company> = object : Parcelable.Creator<Company> {
            override fun createFromParcel(parcel: Parcel): Company {
                // The reads must follow the write order. The `!!` throws if either string was
                // written as null.
                return Company(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Company?> {
                return arrayOfNulls(size)
            }
        }
    }
}
