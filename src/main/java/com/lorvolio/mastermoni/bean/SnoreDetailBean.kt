/*
 * Gathers SnoreDetailDataBean records in a mutable list that starts empty.
 */
package com.lorvolio.mastermoni.bean

import java.util.ArrayList

class SnoreDetailBean {
    val beanType : String = "bleEverMinData"
    val everMinDataList = ArrayList<SnoreDetailDataBean>()
}
