/*
 * Pads strings with '0' up to a minimum length and converts hexadecimal text to decimal text,
 * optionally padded.
 */
package com.lorvolio.mastermoni.util

object StringUtil {
    fun padding(str: String, strLength: Int): String {
        var str = str
        var strLen = str.length

        if (strLen < strLength) {
            // Strings already at or past strLength come back unchanged; "7" padded to 3 becomes
            // "007".
            while (strLen < strLength) {
                val buffer = StringBuffer()
                buffer.append("0").append(str)

                str = buffer.toString()
                strLen = str.length
            }
        }

        return str
    }

    fun padding(str: String, strLength: Int, isLeft: Boolean): String {
        var str = str
        var strLen = str.length

        if (strLen < strLength) {
            while (strLen < strLength) {
                val buffer = StringBuffer()
                if (isLeft) {
                    buffer.append("0").append(str)
                } else {
                    // Right padding appends zeros instead, so "12" padded to 4 becomes "1200".
                    buffer.append(str).append("0")
                }

                str = buffer.toString()
                strLen = str.length
            }
        }

        return str
    }

    fun hexToDecimalStr(str: String): String {
        // Radix 16 accepts an optional sign and either letter case, and throws
        // NumberFormatException beyond Int range. For example, "1F" gives "31".
        return Integer.parseInt(str, 16).toString()
    }

    fun hexToDecimalStr(str: String, len: Int): String {
        // Pads the decimal result on the left, so "A" with len 3 gives "010".
        return padding(Integer.parseInt(str, 16).toString(), len)
    }
}
