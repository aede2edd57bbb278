/*
 * Shows a log screen that starts the JVM once per process with the class ixverex/m1/Hello. While
 * the JVM runs, a main-thread handler polls Native.estado every 300 ms and writes the outcome to
 * the screen and to the log. Finishing the Activity kills the whole process.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Tela que sobe a JVM com ixverex/m1/Hello e mostra o estado e o log.
 */
class JvmActivity : Activity() {

    /**
     * This is set in onCreate, before onResume and onPause use it.
     */
    private lateinit var tela: TelaDeLog
    /**
     * The handler is bound to the main looper, so the polling callbacks run on the UI thread and
     * can update tela.
     */
    private val handler = Handler(Looper.getMainLooper())

    // aplica o idioma escolhido
    override fun attachBaseContext(newBase: Context) {
        // On Android 12 and lower this makes every getString in the Activity use the chosen
        // language.
        super.attachBaseContext(Idioma.contexto(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tela = TelaDeLog(
            this,
            getString(R.string.m1_titulo),
            listOf(
                "${getString(R.string.salvar_log)}…" to { SalvarLog.pedir(this) },
                getString(R.string.fechar) to { finish() }
            )
        )
        tela.status(getString(R.string.m1_iniciando))
        // This runs after tela exists, because iniciarJvm writes its status there.
        iniciarJvm()
    }

    /**
     * Log display updates run only while the Activity is in the foreground.
     */
    override fun onResume() { super.onResume(); tela.iniciar() }
    override fun onPause() { super.onPause(); tela.parar() }

    /**
     * isFinishing is false when the Activity is destroyed for a recreate, such as after a language
     * change, so the process and JVM survive that case.
     */
    override fun onDestroy() {
        super.onDestroy()
        // O acompanhamento pendente é desta tela; a recriada retoma o seu.
        handler.removeCallbacksAndMessages(null)
        // Fechar a janela encerra o processo, e com ele o HotSpot.
        if (isFinishing) android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun iniciarJvm() {
        // se a JVM já foi iniciada neste processo, só avisamos em vez de subir outra
        if (Native.estado() != Native.PARADO) {
            // A state other than 0, for example after a recreate, means this process already
            // started the JVM.
            tela.status(getString(R.string.m1_ja_rodou))
            // A JVM que ainda roda segue acompanhada por esta tela.
            if (Native.estado() == Native.RODANDO) acompanhar()
            return
        }

        // devolve na hora; o resultado real chega pelo log e pelo estado.
        val r = Jvm.iniciar(this, "ixverex/m1/Hello")
        // A non-zero code means the start failed; Native.descreverErro turns it into readable
        // text.
        if (r != 0) {
            tela.status(getString(R.string.m1_falha_iniciar, Native.descreverErro(this, r)))
            return
        }
        tela.status(getString(R.string.m1_rodando))
        // Polling starts only after a successful start.
        acompanhar()
    }

    // Consulta o estado da JVM a cada 300 ms: 1 = rodando, 2 = terminou, outro = falha.
    private fun acompanhar() {
        // Each tick schedules the next one only while the state is 1, so polling stops by itself
        // on any other state.
        handler.postDelayed({
            when (val est = Native.estado()) {
                Native.RODANDO -> acompanhar()
                Native.TERMINOU -> {
                    // The exit code is read only once the state reports that the JVM has finished.
                    val code = Native.codigoSaida()
                    Logs.escrever(this, "JVM terminou com código $code")
                    // For example, code 0 shows m1_terminou and code 1 shows m1_terminou_erro with
                    // 1.
                    val status = if (code == 0) {
                        getString(R.string.m1_terminou)
                    } else {
                        getString(R.string.m1_terminou_erro, code)
                    }
                    tela.status(status)
                }
                else -> {
                    // The state value itself is passed to descreverErro as the error code, the
                    // same way a failed start is handled.
                    Logs.escrever(this, "Falha: ${Native.descreverErro(this, est)}")
                    tela.status(getString(R.string.m1_falha, Native.descreverErro(this, est)))
                }
            }
        }, 300)
    }

    // Retorno do pedido feito por SalvarLog.
    @Deprecated("API de Activity sem AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to SalvarLog.resultado, the counterpart of SalvarLog.pedir in
        // the menu above.
        SalvarLog.resultado(this, requestCode, resultCode, data)
    }
}
