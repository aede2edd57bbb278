package io.github.calviria.severedchains

import android.app.Activity
import android.content.Intent

/**
 * Abertura das VMs Java dentro do binário nativo: prepara o runtime (instalando
 * se preciso) e sobe a Activity de destino.
 */
object Abrir {

    /** Marca de log do preparo do jogo. */
    const val MARCA_JOGO = "==== Preparando Jogo ===="

    // Só um preparo por vez no app todo.
    @Volatile
    private var ocupado = false

    /**
     * Prepara o runtime e sobe a Activity de destino. Todo o trabalho (leitura de
     * estado do filesystem, extração dos assets) roda em background; a
     * Activity só é criada com tudo pronto, então um erro de preparo não
     * deixa tela preta.
     *
     * @param classe classe principal passada como extra; `null` = nenhum extra
     */
    fun jvm(
        activity: Activity,
        nome: String,
        destino: Class<out Activity>,
        classe: String?,
        status: (String) -> Unit,
        fim: (sucesso: Boolean) -> Unit = {},
    ) {
        // A call made while a preparation is running returns at once, and neither status nor fim
        // is called for it.
        if (ocupado) return
        ocupado = true
        // Status escolhido antes da thread.
        status(
            activity.getString(
                if (RuntimeInstaller.javaHome(activity).isDirectory) R.string.abrindo
                else R.string.preparando_java,
            ),
        )
        // The filesystem work and the install run off the UI thread. Status and fim are posted
        // back with runOnUiThread.
        Thread {
            var sucesso = false
            try {
                Logs.escrever(activity, "==== Preparando $nome ====\n${Logs.cabecalhoAparelho(activity)}\n${Discos.resumo(activity)}")
                // Mensagens da instalação (se preciso) vão para o log.
                RuntimeInstaller.instalar(activity) { Logs.escrever(activity, it) }
                // This is reached only if the install returned without throwing, so the
                // destination never opens on a half-prepared runtime.
                activity.startActivity(
                    Intent(activity, destino).apply { classe?.let { putExtra("classe", it) } },
                )
                sucesso = true
            } catch (e: Throwable) {
                Logs.escrever(activity, "ERRO ao preparar runtime: ${e.stackTraceToString()}")
                activity.runOnUiThread { status(activity.getString(R.string.erro_java)) }
            } finally {
                // Cleared before fim is posted, so a new preparation can be started from fim.
                ocupado = false
                activity.runOnUiThread { fim(sucesso) }
            }
        }.start()
    }
}
