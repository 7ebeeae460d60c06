/*
 * Serializable flag for whether a refresh succeeded, false until set.
 */
package com.lorvolio.mastermoni.bean

import java.io.Serializable

data class BleRefreshBean(
    val beanType: String = "bleRefreshStatus",
    var isRefreshSuccess: Boolean = false
) : Serializable
