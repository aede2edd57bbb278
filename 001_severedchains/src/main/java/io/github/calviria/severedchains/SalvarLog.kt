/*
 * Exports the full log to a file the user picks, in two steps: pedir opens the system
 * create-document picker tagged with request code PEDIDO, and resultado writes Logs.completo as
 * UTF-8 to the chosen URI. The host Activity must pass its onActivityResult arguments on to
 * resultado, which ignores any result whose request code is not PEDIDO.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Exportar o log para um arquivo escolhido pelo usuário, via o seletor
 * nativo de criação de arquivo (`ACTION_CREATE_DOCUMENT`).
 */
object SalvarLog {
    const val PEDIDO = 4201

    /** Abre o seletor de arquivo (pré-nomeado). */
    fun pedir(activity: Activity) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, so the suggested name
        // always looks like sc-android-log-YYYYMMDD-HHMMSS.txt.
        val carimbo = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val intent =
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "text/plain"
                putExtra(Intent.EXTRA_TITLE, "sc-android-log-$carimbo.txt")
            }
        activity.startActivityForResult(intent, PEDIDO)
    }

    /** Recebe o local escolhido e grava o log completo. */
    fun resultado(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PEDIDO) return
        if (resultCode != Activity.RESULT_OK) return // usuário cancelou
        // A missing Intent or URI ends quietly, with no toast.
        val uri = data?.data ?: return
        try {
            activity.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(Logs.completo(activity).toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(activity, activity.getString(R.string.log_salvo), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                activity.getString(R.string.falha_salvar, e.message.toString()),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
