/*
 * Holds device version details that Gson fills from JSON whose keys are numeric strings. Each key
 * sets a private nullable field, and a public getter turns null into an empty string, or into
 * false for the testing flag, so readers never see null. It is java.io.Serializable, so it can go
 * through standard Java serialization.
 */
package it.evviria.adaptica.baseadaptica.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Suppress("PropertyName")
data class VersionData(
    @SerializedName("4097")private val _versionSw: String? = null,
    @SerializedName("4098")private val _versionHw: String? = null,
    @SerializedName("4099")private val _versionPr: String? = null,
    @SerializedName("4100")private val _versionBp: String? = null,
    @SerializedName("4101")private val _versionSerialN: String? = null,
    @SerializedName("4102")private val _isTesting: Boolean? = null,
    @SerializedName("4103")private val _versionString: String? = null
): Serializable {
    val versionSw : String get() = _versionSw ?: ""
    val versionHw : String get() = _versionHw ?: ""
    val versionPr : String get() = _versionPr ?: ""
    val versionBp : String get() = _versionBp ?: ""
    val versionSerialN : String get() = _versionSerialN ?: ""
    val isTesting : Boolean get() = _isTesting ?: false
    val versionString : String get() = _versionString ?: ""

    // _isTesting and _versionString are left out of the text form
    override fun toString(): String {
        // Prints the raw backing fields, so a missing value shows as null rather than as the empty
        // string the getters return.
        return "VersionData(_versionSw=$_versionSw, _versionHw=$_versionHw, _versionPr=$_versionPr, _versionBp=$_versionBp, _versionSerialN=$_versionSerialN)"
    }
}
