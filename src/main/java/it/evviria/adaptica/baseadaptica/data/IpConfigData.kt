/*
 * Holds one IP-lookup record parsed from JSON with Gson: each @SerializedName maps a JSON key to a
 * nullable property that defaults to null, so absent keys stay null. The nested user-agent object
 * becomes its own type, and both classes implement Serializable so a record can go through Java
 * serialization.
 */
package it.evviria.adaptica.baseadaptica.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; Gson can use
 * it and then set the fields that appear in the JSON.
 */
data class IpConfigData(
    @SerializedName("ip")               val ip: String? = null,
    @SerializedName("ip_decimal")       val ip_decimal: Long? = null,
    @SerializedName("country")          val country: String? = null,
    @SerializedName("country_iso")      val country_iso: String? = null,
    @SerializedName("country_eu")       val country_eu: Boolean? = null,
    @SerializedName("region_name")      val region_name: String? = null,
    @SerializedName("region_code")      val region_code: String? = null,
    @SerializedName("zip_code")         val zip_code: String? = null,
    @SerializedName("city")             val city: String? = null,
    @SerializedName("latitude")         val latitude: Double? = null,
    @SerializedName("longitude")        val longitude: Double? = null,
    @SerializedName("time_zone")        val time_zone: String? = null,
    @SerializedName("asn")              val asn: String? = null,
    @SerializedName("asn_org")          val asn_org: String? = null,
    @SerializedName("hostname")         val hostname: String? = null,
    @SerializedName("user_agent")       val user_agent: UserAgentData? = null
) : Serializable {
    /**
     * Parses the nested user_agent object, whose four fields are optional strings.
     */
    data class UserAgentData(
        @SerializedName("product")      val product: String? = null,
        @SerializedName("version")      val version: String? = null,
        @SerializedName("comment")      val comment: String? = null,
        @SerializedName("raw_value")    val raw_value: String? = null
    ) : Serializable {
        /**
         * Replaces the data-class toString with comma-separated pairs without spaces; a null field
         * prints as "null".
         */
        override fun toString(): String {
            return "UserAgentData(product=$product" +
                    ",version=$version" +
                    ",comment=$comment" +
                    ",raw_value=$raw_value)"
        }
    }

    /**
     * Prints user_agent through the nested toString, so it is shown inline, or as "null" when
     * absent.
     */
    override fun toString(): String {
        return "DeviceTelemetryData(ip=$ip" +
                ",ip_decimal=$ip_decimal" +
                ",country=$country" +
                ",country_iso=$country_iso" +
                ",country_eu=$country_eu" +
                ",region_name=$region_name" +
                ",region_code=$region_code" +
                ",zip_code=$zip_code" +
                ",city=$city" +
                ",latitude=$latitude" +
                ",longitude=$longitude" +
                ",time_zone=$time_zone" +
                ",asn=$asn" +
                ",asn_org=$asn_org" +
                ",hostname=${hostname}" +
                ",user_agent=${user_agent})"
    }
}
