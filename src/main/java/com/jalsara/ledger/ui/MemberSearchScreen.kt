package com.jalsara.ledger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalsara.ledger.MainViewModel
import com.jalsara.ledger.Screen
import com.jalsara.ledger.util.formatCents

@Composable
fun MemberSearchScreen(vm: MainViewModel) {
    val t = LocalThemeSpec.current
    var query by rememberSaveable { mutableStateOf("") }
    // The view model keeps its query across visits, so it is set from this screen's field, empty at first.
    LaunchedEffect(query) { vm.setSearchQuery(query) }
    val members by vm.members.collectAsState()

    ThemeBackground(Modifier.fillMaxSize())
    Scaffold(
        containerColor = Color.Transparent,
        contentColor = t.textPrimary,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { vm.popBack() }) { BackIcon(t) }
                Text(
                    "核销 · 找会员",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = titleWeight(t, FontWeight.Bold),
                    color = t.textPrimary,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("姓名或手机号") },
                singleLine = true,
                textStyle = MaterialTheme.typography.titleLarge,
                modifier = Modifier.fillMaxWidth().testTag("searchInput"),
                colors = themedTextFieldColors(t),
                shape = RoundedCornerShape(t.cardRadius),
            )
            if (members.isEmpty()) {
                Text("没有找到会员", style = MaterialTheme.typography.bodyLarge, color = t.textSecondary, modifier = Modifier.padding(vertical = 16.dp))
            }
            LazyColumn(
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(members, key = { it.id }) { m ->
                    val shape = RoundedCornerShape(t.cardRadius)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("member_${m.id}")
                            .themeShadow(t, shape)
                            .panel(t, shape)
                            .clickable { vm.push(Screen.MemberDetail(m.id)) }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text(m.name, style = MaterialTheme.typography.titleLarge, fontWeight = titleWeight(t, FontWeight.SemiBold))
                            Text(m.phone, style = MaterialTheme.typography.bodyLarge, color = t.textSecondary)
                        }
                        Text(formatCents(m.balance), style = MaterialTheme.typography.titleLarge, color = if (m.balance < 0) t.red else t.textPrimary)
                    }
                }
            }
        }
    }
}
