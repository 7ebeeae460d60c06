/*
 * Serializable flag for whether data is being received, false by default.
 */
package com.lorvolio.mastermoni.bean

import java.io.Serializable

data class BleReceivingStatusBean(
    val beanType: String = "bleReceivingData",
    var isReceivingData: Boolean = false
) : Serializable
