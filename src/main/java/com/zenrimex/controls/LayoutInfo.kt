/*
 * Holds one layout's metadata, identified by its sha1 fingerprint. Equality and hashing use sha1
 * alone, getPackageFile finds the layout's files through LayoutParser by that sha1, and a trailing
 * 'w' marks a widget. Instances travel between components as Parcelables, and state is Compose
 * state so UI that reads it redraws when it changes.
 */
package com.zenrimex.controls

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

class LayoutInfo: Parcelable {
    //use fingerprint to identify layout
    var sha1: String = ""
    private var version: String? = null
    var orientation: String = "unspecified"
    var name: String = ""
    var description: String = ""
    var author: String = ""
    var email: String = ""

    var width = 1.0f
    var height = 1.0f
    var isFullScreen = true

    enum class LayoutState {
        Local,
        Cloud,
        Synced,
        BuildIn,
        Uploading,
        Downloading,
        Removing
    }

    /**
     * Compose snapshot state: composables that read state recompose whenever it is assigned a new
     * value.
     */
    var state by mutableStateOf(LayoutState.Local)

    fun getPackageFile(context: Context): File? {
        val files = LayoutParser.getLayoutFiles(context, sha1)
        Log.e("LayoutInfo", "getPackageFile: $files")

        // Returns the first file LayoutParser lists for this sha1, or null when the list is empty.
        return files.getOrNull(0)
    }

    /**
     * Needs a non-empty sha1, since last() throws on an empty string.
     */
    fun isWidget(): Boolean = sha1.last() == 'w'
    constructor(sha1: String, version: String? = null) {
        this.sha1 = sha1
        this.version = version
    }

    /**
     * Two layouts are equal whenever their sha1 matches, even if name, orientation or size differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other is LayoutInfo) {
            return other.sha1 == this.sha1
        }
        return false
    }

    companion object CREATOR : Parcelable.Creator<LayoutInfo> {

        const val ORIENTATION_UNSPECIFIED =
            "unspecified"

        const val ORIENTATION_LANDSCAPE = "landscape"
        const val ORIENTATION_PORTRAIT = "portrait"

        override fun createFromParcel(parcel: Parcel): LayoutInfo {
            return LayoutInfo(parcel)
        }

        override fun newArray(size: Int): Array<LayoutInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Field order here must match the private Parcel constructor exactly. width, height,
     * isFullScreen and state are not written, so an unparceled copy gets their defaults: 1.0f,
     * 1.0f, true and Local.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(version)
        parcel.writeString(orientation)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(author)
        parcel.writeString(email)
        parcel.writeString(sha1)
    }

    /**
     * Reads in the order writeToParcel wrote. A null orientation falls back to the unspecified
     * constant and other null strings become empty, while version stays nullable.
     */
    private constructor(parcel: Parcel) {
        version = parcel.readString()
        orientation = parcel.readString() ?: ORIENTATION_UNSPECIFIED
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        author = parcel.readString() ?: ""
        email = parcel.readString() ?: ""
        sha1 = parcel.readString() ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return super.toString() + ", " + sha1 + ", " + orientation
    }

    /**
     * The returned value is sha1's hash alone, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        result = 31 * result + orientation.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + email.hashCode()
        result = 31 * result + sha1.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return sha1.hashCode()
    }


}
