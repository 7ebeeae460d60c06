package com.lorvolio.mastermoni.bean

import java.io.Serializable

/**
 * 每一分钟的数据
 */

data class SnoreDetailDataBean(
    var date_in_total: String = "",
    var startTime: String = "",
    var endTime: String = "",
    var snore_count: Int = 0,
    var snore_db: Int = 0,
    var anti_snore_count: Int = 0,
    var turnRoundStatus: Int = 0,
    var sleepStatus: Int = 0,
    var turnRoundCount: Int = 0,
    var snore_time_unit: Int = 0
) : Serializable
