/*
 * Kotlin side of a JNI bridge to the native library scjvm. One call starts a JVM from a java home,
 * work dir, log path, options, main class and args, and returns an int code. Other calls read a
 * state and an exit code, attach, resize or release a Surface, forward touch, key and axis input,
 * and ask for shutdown. descreverErro turns known negative codes into localized messages and puts
 * any other code into a generic message.
 */
package io.github.calviria.severedchains

import android.content.Context
import android.view.Surface

/** Ponte Kotlin↔C para a libscjvm. */
object Native {

    const val PARADO = 0
    const val RODANDO = 1
    const val TERMINOU = 2

    /**
     * The library loads in the object's initializer, so the first use of any member loads it. If
     * loading fails, UnsatisfiedLinkError is thrown.
     */
    init { System.loadLibrary("scjvm") }

    @JvmStatic external fun iniciarJvm(
        javaHome: String, workDir: String, logPath: String,
        opcoes: Array<String>, mainClass: String, args: Array<String>,
    ): Int

    @JvmStatic external fun estado(): Int
    @JvmStatic external fun codigoSaida(): Int

    @JvmStatic external fun definirJanela(surface: Surface, largura: Int, altura: Int)
    @JvmStatic external fun redimensionar(largura: Int, altura: Int)
    @JvmStatic external fun liberarJanela()

    @JvmStatic external fun proximaUrl(): String?

    @JvmStatic external fun eventoToque(acao: Int, x: Float, y: Float)
    @JvmStatic external fun eventoTecla(keyCode: Int, acao: Int, dispositivo: Int)
    @JvmStatic external fun eventoEixo(eixo: Int, valor: Float)
    @JvmStatic external fun pedirEncerramento()

    // ---- erros de iniciarJvm ----
    fun descreverErro(ctx: Context, estado: Int): String = when (estado) {
        -1   -> ctx.getString(R.string.jvm_erro_log)
        -2   -> ctx.getString(R.string.jvm_erro_dlopen)
        -3   -> ctx.getString(R.string.jvm_erro_simbolo)
        -4   -> ctx.getString(R.string.jvm_erro_criar)
        -5   -> ctx.getString(R.string.jvm_erro_classe)
        -6   -> ctx.getString(R.string.jvm_erro_thread)
        -100 -> ctx.getString(R.string.jvm_erro_ja_iniciada)
        else -> ctx.getString(R.string.jvm_erro_codigo, estado)
    }
}
