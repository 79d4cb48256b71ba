package com.jalsara.ledger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.jalsara.ledger.MainViewModel

/** Writes the members and records CSV files and offers both to other apps; onEmpty when there are no members. */
suspend fun exportLedger(vm: MainViewModel, context: Context, onEmpty: () -> Unit) {
    val files = vm.buildExportFiles()
    if (files.isEmpty()) return onEmpty()
    val uris = files.mapTo(ArrayList<Uri>()) {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
    }
    val send = Intent(Intent.ACTION_SEND_MULTIPLE)
        .setType("text/csv")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "导出账本"))
}
