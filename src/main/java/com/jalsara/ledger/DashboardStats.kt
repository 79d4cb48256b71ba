/*
 * Immutable snapshot of dashboard totals, with money held as integer cents and every field
 * defaulting to zero.
 */
package com.jalsara.ledger

data class DashboardStats(
    val totalBalanceCents: Int = 0,
    val memberCount: Int = 0,
    val todayRechargeCents: Int = 0,
    val todayConsumeCents: Int = 0
)
