package io.github.calviria.severedchains

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Tela de diagnóstico: lança cada etapa (M3a, M2, M1, jogo) e mostra o
 * desfecho na caixa de log.
 */
class DiagnosticoActivity : Activity() {

    /**
     * The saved language is applied to the base context before anything else, so every getString
     * in onCreate resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {  // troca o context base pelo idioma salvo.
        super.attachBaseContext(Idioma.contexto(newBase))
    }

    private lateinit var tela: TelaDeLog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tela = TelaDeLog(this, getString(R.string.diagnostico), listOf(
            getString(R.string.diag_m3a) to {
                abrir("M3a", TelaActivity::class.java, "ixverex/m3/Bibliotecas")
            },
            getString(R.string.diag_m2) to { abrir("M2", TelaActivity::class.java, null) },
            getString(R.string.diag_m1) to { abrir("M1", JvmActivity::class.java, null) },
            getString(R.string.diag_jogo) to {
                abrir("Jogo", TelaActivity::class.java, Jvm.CLASSE_DO_JOGO)
            },
            // Alterna o diagnóstico GLES; o rótulo mostra o estado atual.
            getString(
                if (DiagnosticoGles.ligado(this)) R.string.diag_gles_ligado
                else R.string.diag_gles_desligado
            ) to {
                // The labels are built only once in onCreate, so the activity has to be recreated
                // for the new GLES state to show. definir writes synchronously, so the rebuilt
                // screen reads the value just saved.
                DiagnosticoGles.definir(this, !DiagnosticoGles.ligado(this))
                recreate()  // relê o toggle + rótulo certo (desliga de volta também)
            },
            getString(R.string.salvar_log) + "…" to { SalvarLog.pedir(this) },
            getString(R.string.diag_limpar_log) to { Logs.limpar(this) },
            getString(R.string.voltar) to { finish() },   // volta pro menu sem apagar o log
        ))
        tela.status(
            getString(R.string.diag_status, Discos.resumo(this)) +
                " " + getString(R.string.diag_gles_ajuda),
        )
    }

    /** Lança uma etapa de JVM e bota o resultado na tampa da caixa de log. */
    private fun abrir(nome: String, destino: Class<out Activity>, classe: String?) {
        Abrir.jvm(this, nome, destino, classe, tela::status)
    }

    /**
     * Starting and stopping the log screen must stay paired, so it only runs while this screen is
     * in the foreground.
     */
    override fun onResume() { super.onResume(); tela.iniciar() }
    override fun onPause() { super.onPause(); tela.parar() }

    @Deprecated("API de Activity sem AndroidX")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is handed on with the data so SalvarLog can handle the result of the
        // save started by pedir.
        SalvarLog.resultado(this, requestCode, resultCode, data)
    }
}
