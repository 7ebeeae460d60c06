/*
 * Serializable holder for device power, strength, sensitivity, delay and version strings; every
 * field defaults to empty or zero.
 */
package com.lorvolio.mastermoni.bean

import java.io.Serializable

data class BleDeviceParamsBean(
    val beanType: String = "bleDeviceParams",
    var devicePower: String = "",
    var strength: Int = 0,
    var sensitivity: Int = 0,
    var delay: Int = 0,
    var pcbaVersion: String = "",
    var firmwareVersion: String = ""
) : Serializable
