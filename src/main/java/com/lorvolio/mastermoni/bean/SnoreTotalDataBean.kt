/*
 * Holds one summary record as a Serializable data class with a default for every field, so it can
 * be built empty and filled in later.
 */
package com.lorvolio.mastermoni.bean

import java.io.Serializable

/**
 * Only beanType is read-only; anti_rate starts at "100%" and sleep_quality at 100 until assigned.
 */
data class SnoreTotalDataBean(
    val beanType: String = "bleTotalData",
    var date: String = "",
    var startRecordTime: String = "",
    var endRecordTime: String = "",
    var devicePower: String = "",
    var snore_time: String = "",
    var snore_db: Int = 0,
    var sleep_level: String = "",
    var snore_count: Int = 0,
    var anti_snore_count: Int = 0,
    var anti_rate: String = "100%",
    var turn_rount_count: Int = 0,
    var sleep_quality: Int = 100,
    var pcba_version: String = "1",
    var firmware_version: String = "1",
    var strength: Int = 0,
    var sensitivity: Int = 0,
    var delay: Int = 0
) : Serializable
