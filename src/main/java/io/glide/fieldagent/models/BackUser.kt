/*
 * Describes a back-office user that is mapped to JSON through Gson's SerializedName annotations
 * and passed between Android components as a Parcelable. In JSON, the "login" key fills email, and
 * each role is a "ROLE_"-prefixed string. writeToParcel and CREATOR must handle the same fields in
 * the same order, with companies handed to Company's own parcel code. Any mismatch between the two
 * shifts every later read.
 */
package io.glide.fieldagent.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class BackUser(
    val id: String,
    val firstName: String,
    val lastName: String,
    @SerializedName(value = "login")
    val email: String,
    val role: Role,
    val locale: String,
    val companies: List<Company>,
) : Parcelable {
    enum class Role {
        @SerializedName("ROLE_ROOT")
        ROOT,
        @SerializedName("ROLE_SUPER_ADMIN")
        SUPER_ADMIN,
        @SerializedName("ROLE_ADMIN")
        ADMIN,
        @SerializedName("ROLE_FLEET_MANAGER")
        FLEET_MANAGER,
        @SerializedName("ROLE_CALL_CENTER_OPERATOR")
        CALL_CENTER_OPERATOR,
        @SerializedName("ROLE_FIELD_AGENT")
        FIELD_AGENT,
        @SerializedName("ROLE_ZONE_MANAGER")
        ZONE_MANAGER,
        @SerializedName("ROLE_ADMIN_DEALER")
        ADMIN_DEALER,
        @SerializedName("ROLE_CRM")
        CRM,
        @SerializedName("ROLE_SERVICE_ADVISOR")
        SERVICE_ADVISOR,
        @SerializedName("ROLE_EXTERNAL_FINE_COMPANY")
        EXTERNAL_FINE_COMPANY,
    }

    /**
     * Joins first and last name with one space, so an empty lastName gives "John " with a trailing
     * space.
     */
    val fullName
        get() = "$firstName $lastName"

    /**
     * Zero signals that the parcel holds no file descriptors or other special objects.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(email)
        // Written as the enum constant name, not the "ROLE_" JSON form, because CREATOR reads it
        // back with Role.valueOf.
        dest.writeString(role.name)
        dest.writeString(locale)
        // Companies are written as a size followed by each parcelled company
        dest.writeInt(companies.size)
        for (company in companies) {
            company.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BackUser> = object : Parcelable.Creator<BackUser> {
            override fun createFromParcel(parcel: Parcel): BackUser {
                // Each !! throws if a null string comes back, which happens when the read order
                // drifts from the write order in writeToParcel.
                val id = parcel.readString()!!
                val firstName = parcel.readString()!!
                val lastName = parcel.readString()!!
                val email = parcel.readString()!!
                val role = Role.valueOf(parcel.readString()!!)
                val locale = parcel.readString()!!
                val size = parcel.readInt()
                // The loop reads exactly size companies, and each one consumes its own fields from
                // the parcel in turn.
                val companies = ArrayList<Company>(size)
                for (i in 0 until size) {
                    companies.add(Company.CREATOR.createFromParcel(parcel))
                }
                return BackUser(
                    id,
                    firstName,
                    lastName,
                    email,
                    role,
                    locale,
                    companies,
                )
            }

            override fun newArray(size: Int): Array<BackUser?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Built once when the companion is initialized, so every access returns the same user with
         * the same random id.
         */
        val johnDoe = BackUser(
            UUID.randomUUID().toString(),
            "John",
            "Doe",
            "john.doe@example.com",
            Role.FIELD_AGENT,
            "en",
            emptyList()
        )
    }
}
