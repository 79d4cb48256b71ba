/*
 * Renders a form that adds a new member or edits an existing one, depending on whether
 * editingMemberId is null. In edit mode it collects the member from the view model's flow and
 * copies the name and phone into saveable field state once. Add mode also shows a first-recharge
 * amount field. Pressing save parses that amount and passes the fields to vm.saveMember, whose
 * callback either shows the returned error or navigates away.
 */
package com.jalsara.ledger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalsara.ledger.MainViewModel
import com.jalsara.ledger.Screen
import com.jalsara.ledger.util.parseYuanToCents

@Composable
fun MemberEditScreen(vm: MainViewModel, editingMemberId: Long?) {
    val spec = LocalThemeSpec.current
    val isEdit = editingMemberId != null
    // The flow is keyed on editingMemberId, so it is rebuilt only when the id changes. When adding
    // a member, a fixed -1 id is passed instead of null.
    val memberFlow = remember(editingMemberId) { vm.memberFlow(editingMemberId ?: -1L) }
    // Until the flow emits, member is null, so the prefill effect does nothing and the fields
    // start empty.
    val member = memberFlow.collectAsState(initial = null).value

    // The field texts and the prefilled flag use rememberSaveable, so they survive configuration
    // changes. The error message uses plain remember, so it is cleared when the screen is
    // recreated.
    val nameState = rememberSaveable { mutableStateOf("") }
    val phoneState = rememberSaveable { mutableStateOf("") }
    val rechargeState = rememberSaveable { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val prefilledState = rememberSaveable { mutableStateOf(false) }

    // Prefill the fields once the edited member has loaded
    LaunchedEffect(member) {
        // Only the first loaded value fills the name and phone fields; later emissions and
        // recreation keep what was typed.
        member?.takeIf { !prefilledState.value }?.let {
            nameState.value = it.name
            phoneState.value = it.phone
            // Once this flag is set, it stops the effect from overwriting later edits, even after
            // the screen is recreated.
            prefilledState.value = true
        }
    }

    // The Scaffold below uses a transparent container color, so this themed background shows
    // through behind the form.
    ThemeBackground(Modifier.fillMaxSize())
    Scaffold(containerColor = Color.Transparent, contentColor = spec.textPrimary) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { vm.popBack() }) { BackIcon(spec) }
                Text(
                    if (isEdit) "编辑会员" else "添加会员",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = titleWeight(spec, FontWeight.Bold),
                    color = spec.textPrimary,
                )
            }

            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                label = { NameLabel() },
                singleLine = true,
                textStyle = MaterialTheme.typography.titleLarge,
                modifier = Modifier.fillMaxWidth().testTag("nameInput"),
                colors = themedTextFieldColors(spec),
                shape = RoundedCornerShape(spec.cardRadius),
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = phoneState.value,
                onValueChange = { phoneState.value = it },
                label = { PhoneLabel() },
                singleLine = true,
                textStyle = MaterialTheme.typography.titleLarge,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth().testTag("phoneInput"),
                colors = themedTextFieldColors(spec),
                shape = RoundedCornerShape(spec.cardRadius),
            )
            // The amount field only appears when adding a member. Edit mode always saves a first
            // recharge of 0.
            if (!isEdit) {
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = rechargeState.value,
                    onValueChange = { rechargeState.value = it },
                    label = { AmountLabel() },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.titleLarge,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag("amountInput"),
                    colors = themedTextFieldColors(spec),
                    shape = RoundedCornerShape(spec.cardRadius),
                )
            }
            // This text only appears after a failed parse or a save error. It stays visible until
            // the screen is recreated or another error replaces it.
            errorState.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = spec.red, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(24.dp))
            ThemeActionButton(
                if (isEdit) "保存修改" else "保存",
                "saveMember",
                Modifier.fillMaxWidth().height(60.dp),
                spec.green,
                onClick = {
                    val firstRecharge = if (isEdit) 0 else {
                        // A blank amount counts as no recharge (0). If parseYuanToCents returns
                        // null, the error is set and the click handler returns early, so
                        // saveMember is never called. For example, "abc" stops here, while "100"
                        // is parsed and passed on.
                        if (rechargeState.value.isBlank()) 0
                        else parseYuanToCents(rechargeState.value)
                            ?: run { errorState.value = "首充金额格式不正确（如 100 或 100.5）"; return@ThemeActionButton }
                    }
                    vm.saveMember(nameState.value, phoneState.value, firstRecharge, editingMemberId) { err, newId ->
                        if (err != null) { errorState.value = err }
                        else {
                            // After a new member is saved, this form is popped before the detail
                            // screen is pushed. Pressing back from the details then skips the
                            // finished form. Edits, or adds without a returned id, just pop back.
                            if (!isEdit && newId != null) {
                                vm.popBack()
                                vm.push(Screen.MemberDetail(newId))
                            } else vm.popBack()
                        }
                    }
                },
            )
        }
    }
}
