package com.jalsara.ledger.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** 1550 → "¥15.50", -2000 → "-¥20.00". */
fun formatCents(cents: Int): String {
    val a = abs(cents.toLong())
    return (if (cents < 0) "-" else "") + "¥" + String.format(Locale.US, "%d.%02d", a / 100, a % 100)
}

/** Epoch millis → "yyyy-MM-dd HH:mm" in the device's time zone. */
fun formatTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis))

private val yuanPattern = Regex("""(\d{1,7})(?:\.(\d{1,2}))?""")

/** Yuan text such as "100" or "100.5" → cents (10000, 10050); null when it is not such an amount. */
fun parseYuanToCents(text: String): Int? {
    val m = yuanPattern.matchEntire(text.trim()) ?: return null
    return m.groupValues[1].toInt() * 100 + m.groupValues[2].padEnd(2, '0').toInt()
}
