/*
 * Closed set of screens the app can show; the member detail and edit screens carry the member id
 * they target, which is optional for edit.
 */
package com.jalsara.ledger

sealed class Screen {
    object Dashboard : Screen()
    data class MemberDetail(val memberId: Long) : Screen()
    data class MemberEdit(val memberId: Long? = null) : Screen()
    object ServiceManage : Screen()
    object MemberSearch : Screen()
}
