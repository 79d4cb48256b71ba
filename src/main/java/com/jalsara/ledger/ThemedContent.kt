package com.jalsara.ledger

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jalsara.ledger.ui.LocalThemeSpec
import com.jalsara.ledger.ui.ThemeMode
import com.jalsara.ledger.ui.UpdateViewModel
import com.jalsara.ledger.ui.bentoTheme
import com.jalsara.ledger.ui.brutalTheme

/**
 * Content of [MainActivity]. Reads the stored theme mode, builds the active
 * theme spec, and provides it through [LocalThemeSpec] before delegating to
 * [LedgerApp].
 */
internal class ThemedContent(
    private val updateVm: UpdateViewModel,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke() {
        // Unknown or missing stored values fall back to the bento theme.
        val themeModeState =
            remember {
                // remember reads the preference only on first composition; later changes come
                // through this state (which LedgerApp receives), not by rereading prefs.
                // valueOf throws for names not in ThemeMode, so runCatching turns those into null.
                mutableStateOf(
                    prefs.getString("theme_mode", null)
                        ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                        ?: ThemeMode.BENTO,
                )
            }
        // Recomputed whenever themeModeState changes; every mode other than BRUTAL gets the bento
        // theme.
        val spec =
            if (themeModeState.value == ThemeMode.BRUTAL) {
                brutalTheme
            } else {
                bentoTheme
            }
        val downloadProgressState = updateVm.downloadProgress.collectAsState()
        // Descendants reading LocalThemeSpec see the same spec passed explicitly below.
        CompositionLocalProvider(LocalThemeSpec provides spec) {
            LedgerApp(
                vm = vm,
                spec = spec,
                updateVm = updateVm,
                activity = activity,
                prefs = prefs,
                themeModeState = themeModeState,
                downloadProgressState = downloadProgressState,
            )
        }
    }
}
