package io.github.calviria.severedchains

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Logs persistentes além do logcat, em arquivos legíveis na pasta logs/ do app.
object Logs {

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized escrever.
     */
    private val hora = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)

    /**
     * Matches SGR colour codes such as ESC[31m or ESC[0m, dropped before showing or exporting
     * text.
     */
    private val ansi = Regex("\u001B\\[[0-9;]*m")
    private fun semAnsi(texto: String) = ansi.replace(texto, "")

    /**
     * mkdirs runs on every call, so callers get the folder even after limpar or a fresh install.
     */
    fun pasta(ctx: Context): File = File(ctx.filesDir, "logs").apply { mkdirs() }

    // o arquivo principal de log
    fun principal(ctx: Context): File = File(pasta(ctx), "sc-android.log")

    // acrescenta uma linha com hora e processo ao arquivo principal
    @Synchronized fun escrever(ctx: Context, msg: String) {
        // Line looks like "[14:03:07.512] [app] message".
        val linha = "[${hora.format(Date())}] [${processo()}] $msg\n"
        // Opened in append mode and closed per line, so nothing stays buffered if the process
        // dies.
        FileOutputStream(principal(ctx), true).use { it.write(linha.toByteArray()) }
    }

    /**
     * Removes every file in logs/, the main log included; a missing folder deletes nothing.
     */
    fun limpar(ctx: Context) { pasta(ctx).listFiles()?.forEach { it.delete() } }

    // o que a próxima pessoa precisa saber sobre o aparelho que deu problema
    @Throws(PackageManager.NameNotFoundException::class)
    fun cabecalhoAparelho(ctx: Context): String {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31; older devices report
        // Build.HARDWARE.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE
        val tela = ctx.resources.displayMetrics
        return buildString {
            appendLine("App: ${info.versionName}")
            appendLine("Aparelho: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            appendLine("SoC: $soc")
            appendLine("Tela: ${tela.widthPixels}x${tela.heightPixels} px, " +
                    "${tela.densityDpi} dpi (densidade ${tela.density})")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            // No trailing newline; completo adds it with appendLine.
            append("ABIs: ${Build.SUPPORTED_ABIS.joinToString()}")
        }
    }

    // lê só a cauda do arquivo principal, sem os códigos ANSI
    fun cauda(ctx: Context, maxBytes: Int = 48 * 1024): String {
        val f = principal(ctx)
        if (!f.exists()) return ""
        val total = f.length()
        return FileInputStream(f).use { entrada ->
            if (total > maxBytes) entrada.skip(total - maxBytes)
            semAnsi(entrada.readBytes().toString(Charsets.UTF_8))
        }
    }

    // cabeçalho do aparelho seguido de todos os arquivos de log, em ordem de nome
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun completo(ctx: Context): String = buildString {
        appendLine("==== SC-Android: log completo ====")
        appendLine(cabecalhoAparelho(ctx))
        appendLine()
        // Sorting by name gives a stable order; listFiles returning null adds no sections.
        pasta(ctx).listFiles()?.sortedBy { it.name }?.forEach {
            appendLine("==== ${it.name} (${it.length()} bytes) ====")
            appendLine(semAnsi(it.readText()))
        }
    }

    // de qual processo veio a linha: o sufixo depois de ':' ou "app"
    private fun processo(): String =
        Application.getProcessName()!!.substringAfter(':', "app")
}
