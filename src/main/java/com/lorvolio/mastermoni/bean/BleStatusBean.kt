/*
 * Serializable connection flag, false by default, tagged by its beanType field.
 */
package com.lorvolio.mastermoni.bean

import java.io.Serializable

data class BleStatusBean(
    val beanType: String = "bleConnectStatus",
    var isConnected: Boolean = false
) : Serializable
