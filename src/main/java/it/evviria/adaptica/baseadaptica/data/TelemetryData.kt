/*
 * Gson-mapped model for a telemetry JSON payload: the outer object holds two optional sections
 * under numeric-string keys, and each section nests further objects down to USB and software
 * details. Every property is nullable and defaults to null, so any key missing from the JSON
 * simply leaves that property null. Every class implements Serializable so that a whole tree can
 * be Java-serialized. Each toString override replaces the generated data-class output with its own
 * field labels.
 */
package it.evviria.adaptica.baseadaptica.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Both sections default to null, so parsing `{}` or an object lacking either numeric key still
 * yields an instance with that section set to null.
 */
data class TelemetryData(
        @SerializedName("69633") val deviceTelemetry: DeviceTelemetryData? = null,
        @SerializedName("69634") val batteryPackTelemetry: BatteryPackTelemetryData? = null
) : Serializable {

    /**
     * Labels fields with a leading underscore, which differs from the property names, so any log
     * parsing must expect this form.
     */
    override fun toString(): String {
        return "TelemetryData(_deviceTelemetry=$deviceTelemetry,_batteryPackTelemetry=$batteryPackTelemetry)"
    }

    /**
     * Java serialization of this tree succeeds only because every nested type here also implements
     * Serializable.
     */
    data class BatteryPackTelemetryData(
            @SerializedName("dat") val data: Data? = null,
            @SerializedName("dev") val dev: String? = null,
            @SerializedName("serial") val serial: String? = null,
            @SerializedName("type") val type: String? = null
    ) : Serializable {

        override fun toString(): String {
            return "BatteryPackTelemetryData(dat=$data,dev=$dev,serial=$serial,type=$type)"
        }

        /**
         * Gson reads the Int fields with integer parsing, so a fractional JSON value such as 3.5
         * in one of them fails the whole parse, while adcV accepts it.
         */
        data class Data(
                @SerializedName("2win_adc_v") val adcV: Double? = null,
                @SerializedName("av_power") val avPower: Int? = null,
                @SerializedName("batt_soc") val battSoc: Int? = null,
                @SerializedName("current") val current: Int? = null,
                @SerializedName("i_power") val iPower: Int? = null,
                @SerializedName("inst_current") val instCurrent: Int? = null,
                @SerializedName("voltage") val voltage: Int? = null
        ) : Serializable {

            /**
             * Labels adcV with its JSON key `2win_adc_v` rather than its property name.
             */
            override fun toString(): String {
                return "Data(2win_adc_v=$adcV,av_power=$avPower,batt_soc=$battSoc,current=$current" +
                        ",i_power=$iPower,inst_current=$instCurrent,voltage=$voltage)"
            }

        }

    }

    /**
     * publicIp, lat, localIp, lon and network are var, and data-class equals and hashCode include
     * them, so changing one after insertion into a hash-based set or map breaks lookups.
     */
    data class DeviceTelemetryData(
            @SerializedName("charge") val charge: String? = null,
            @SerializedName("publicIp") var publicIp: String? = null,
            @SerializedName("hw") val hw: HardwareTelemetryData? = null,
            @SerializedName("lat") var lat: String? = null,
            @SerializedName("localIp") var localIp: String? = null,
            @SerializedName("lon") var lon: String? = null,
            @SerializedName("measure") val measure: String? = null,
            @SerializedName("network") var network: String? = null,
            @SerializedName("serial") val serial: String? = null,
            @SerializedName("sw") val sw: SoftwareTelemetryData? = null,
            @SerializedName("type") val type: String? = null
    ) : Serializable {

        override fun toString(): String {
            return "DeviceTelemetryData(charge=$charge,publicIp=$publicIp,hw=$hw,lat=$lat,localIp=$localIp,lon=$lon" +
                    ",measure=$measure,network=$network,serial=$serial,sw=$sw,type=$type)"
        }

        /**
         * Callers reaching usbProduct must null-check hw and then usb, because either level may be
         * absent.
         */
        data class HardwareTelemetryData(
                @SerializedName("usb") val usb: UsbTelemetryData? = null,
                @SerializedName("version") val version: String? = null
        ) : Serializable {

            override fun toString(): String {
                return "HardwareTelemetryData(usb=$usb,version=$version)"
            }

            data class UsbTelemetryData(
                    @SerializedName("usbProduct") val usbProduct: String? = null,
                    @SerializedName("usbVendor") val usbVendor: String? = null
            ) : Serializable {

                override fun toString(): String {
                    return "UsbTelemetryData(usbProduct=$usbProduct,usbVendor=$usbVendor)"
                }

            }

        }

        /**
         * packages is one String, not a list, so any splitting is left to callers.
         */
        data class SoftwareTelemetryData(
                @SerializedName("packages") val packages: String? = null,
                @SerializedName("version") val version: String? = null
        ) : Serializable {

            override fun toString(): String {
                return "SoftwareTelemetryData(packages=$packages,version=$version)"
            }

        }

    }

}
