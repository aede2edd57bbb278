/*
 * The main menu: the game's logo, the four disc rows, a status line and the buttons to play,
 * import the discs, open the diagnostics and the credits, and choose the language; below them the
 * update block (installed version, channel, check, update). Built in code with Visual, like the
 * other screens. The import, the update check and the download run off the UI thread, and their
 * Andamento drives the screen on the UI thread. The installer's result comes back here as an
 * intent with Atualizacao.ACAO_RESULTADO.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Menu principal: logo, discos, linha de estado e os botões do app.
 */
class MainActivity : Activity() {

    /**
     * There is one row per index of Discos.IDS, and the import callbacks use that same index into
     * this list.
     */
    private lateinit var linhas: List<LinhaDisco>
    private lateinit var contagem: TextView
    private lateinit var estado: TextView
    private lateinit var jogar: Button
    private lateinit var importar: Button

    private lateinit var estadoAtualizacao: TextView
    private lateinit var canal: Button
    private lateinit var botaoAtualizar: Button
    /** A release achada pela última verificação, se houver uma mais nova. */
    private var versao: Atualizacao.Versao? = null
    /**
     * This is true while a check thread runs, so a second tap or onResume does not start another.
     * It is cleared on the UI thread along with the result.
     */
    private var verificando = false

    /** Importação em andamento: o estado fica com as mensagens dela. */
    private var importando = false

    /** Sinais de erro numa sessão do jogo, no log depois da última [Abrir.MARCA_JOGO]. */
    private val erroNoLog = Regex("ERRO|Falha|Exception|terminou com código -?[1-9]")

    /**
     * With the base context wrapped this way, every getString in this activity resolves through
     * the context Idioma.contexto returns.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Idioma.contexto(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = this
        fun dp(v: Float) = Visual.dp(ui, v)
        // Each call gives a new params object, because callers change its topMargin and one shared
        // object would change every view using it.
        fun largura() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10f) }

        estado = Visual.texto(ui, "", 14f, Visual.TEXTO).apply { gravity = Gravity.CENTER_HORIZONTAL }
        contagem = Visual.texto(ui, "", 13f, Visual.TEXTO_SECUNDARIO)
        linhas = Discos.IDS.indices.map { LinhaDisco(ui, it) }
        jogar = Visual.botao(ui, getString(R.string.jogar), Visual.Estilo.PRINCIPAL) {
            // status posts to the UI thread, so Abrir may call it from any thread.
            Abrir.jvm(ui, "Jogo", TelaActivity::class.java, Jvm.CLASSE_DO_JOGO, ::status)
        }
        importar = Visual.botao(ui, getString(R.string.importar_discos)) { Discos.pedir(ui) }
        estadoAtualizacao = Visual.texto(ui, "", 13f, Visual.TEXTO_SECUNDARIO)
        canal = Visual.botao(ui, "", Visual.Estilo.DISCRETO) {
            // alterna entre estável e teste e verifica de novo no canal novo
            val outro = if (Atualizacao.canal(ui) == Atualizacao.Canal.ESTAVEL) Atualizacao.Canal.TESTE else Atualizacao.Canal.ESTAVEL
            // The channel is saved before relabeling and checking. If a check is already running,
            // verificar ignores this call.
            Atualizacao.definirCanal(ui, outro)
            mostrarCanal()
            verificar()
        }
        // The button stays hidden until a check finds a newer version.
        botaoAtualizar = Visual.botao(ui, getString(R.string.atualizacao_atualizar), Visual.Estilo.PRINCIPAL) { pedirAtualizacao() }
            .apply { visibility = View.GONE }
        mostrarCanal()

        val conteudo = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24f), dp(16f), dp(24f), dp(16f))
            // The 48 subtracted here is the 24 of left and right padding set just above, and the
            // width is capped at the 420 limit.
            val larguraLogo = minOf(resources.displayMetrics.widthPixels - dp(48f), dp(420f))
            // When carregarLogo returns null, no logo view is added and the subtitle comes first.
            Visual.carregarLogo(ui, larguraLogo)?.let { logo ->
                addView(ImageView(ui).apply { setImageBitmap(logo); adjustViewBounds = true },
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
            }
            addView(Visual.texto(ui, getString(R.string.subtitulo), 15f, Visual.TEXTO_SECUNDARIO, Visual.SERIFA)
                .apply { gravity = Gravity.CENTER_HORIZONTAL }, largura())

            // Quadro dos discos: título e contagem, as quatro linhas.
            addView(LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL
                background = Visual.janela(ui)
                setPadding(dp(18f), dp(14f), dp(18f), dp(14f))
                addView(LinearLayout(ui).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Visual.texto(ui, getString(R.string.discos_titulo), 15f, Visual.OURO, Visual.SERIFA_NEGRITO)
                        .apply { letterSpacing = .25f }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(contagem)
                })
                addView(Visual.divisor(ui), LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                    topMargin = dp(8f); bottomMargin = dp(6f) })
                linhas.forEach { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
            }, largura().apply { topMargin = dp(16f) })

            addView(estado, largura().apply { topMargin = dp(14f) })
            addView(jogar, largura().apply { topMargin = dp(14f) })
            addView(importar, largura())
            addView(LinearLayout(ui).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_HORIZONTAL
                listOf(
                    getString(R.string.diagnostico) to { startActivity(Intent(ui, DiagnosticoActivity::class.java)) },
                    getString(R.string.creditos) to { startActivity(Intent(ui, CreditosActivity::class.java)) },
                    getString(R.string.idioma) to { Idioma.mostrarEscolha(ui) },
                ).forEach { (rotulo, acao) ->
                    addView(Visual.botao(ui, rotulo, Visual.Estilo.DISCRETO, acao))
                }
            }, largura())

            // Atualizações: versão instalada, canal, verificar e atualizar, e o estado delas.
            addView(LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL
                background = Visual.janela(ui)
                setPadding(dp(18f), dp(12f), dp(18f), dp(12f))
                // The installed version is read once here and not refreshed on resume.
                addView(Visual.texto(ui, getString(R.string.atualizacao_versao, Atualizacao.versaoInstalada(ui)), 13f,
                    Visual.TEXTO_SECUNDARIO))
                addView(LinearLayout(ui).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(canal)
                    addView(Visual.botao(ui, getString(R.string.atualizacao_verificar), Visual.Estilo.DISCRETO) { verificar() })
                    addView(botaoAtualizar)
                }, largura())
                addView(estadoAtualizacao, largura())
            }, largura().apply { topMargin = dp(16f) })
        }
        setContentView(ScrollView(ui).apply {
            background = Visual.fundoTela(ui)
            // isFillViewport stretches the content to the screen height when it is shorter than
            // the screen.
            isFillViewport = true
            addView(conteudo)
        })
        Visual.telaCheia(this)
        jogar.requestFocus()
        // This handles an installer result that started a new instance of the activity. A running
        // one gets it in onNewIntent.
        resultadoDaInstalacao(intent)
    }

    override fun onResume() {
        super.onResume()
        // The discs and buttons are read again on each resume, so the screen follows the changes
        // made by the game and other screens.
        atualizar()
        // a verificação por conta própria, no máximo a cada 6 h (uma que falhou não conta)
        if (Atualizacao.verificacaoVencida(this)) verificar()
    }

    /** O resultado do instalador chega aqui (FLAG_ACTIVITY_SINGLE_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the installer's result and not the launch
        // intent.
        setIntent(intent)
        resultadoDaInstalacao(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Visual.telaCheia(this)
    }

    private fun status(msg: String) = runOnUiThread { estado.text = msg }

    /** Linhas, contagem, botões e a mensagem do estado, lidos do disco. */
    private fun atualizar() {
        var prontos = 0
        linhas.forEach { linha ->
            val tamanho = Discos.tamanho(this, linha.indice)
            // A negative size counts as a missing disc, while zero or more counts as present.
            if (tamanho >= 0) prontos++
            linha.mostrar(tamanho)
        }
        contagem.text = getString(R.string.discos_contagem, prontos, linhas.size)
        val todos = Discos.todos(this)
        // Play needs every disc present and no import running. Import only needs no import
        // running.
        jogar.isEnabled = todos && !importando
        importar.isEnabled = !importando
        // While an import runs, estado keeps its progress messages.
        if (importando) return
        // The first case that matches wins. For example, with all discs present and a last session
        // that logged "Exception", the error message shows even when nothing has been extracted
        // yet.
        estado.text = getString(when {
            !todos -> R.string.msg_importar
            sessaoComErro() -> R.string.msg_sessao_com_erro
            !Discos.extraidos(this) -> R.string.msg_primeira_extracao
            else -> R.string.msg_pronto
        })
    }

    private fun mostrarCanal() {
        val rotulo = if (Atualizacao.canal(this) == Atualizacao.Canal.TESTE) R.string.canal_teste else R.string.canal_estavel
        canal.text = getString(R.string.atualizacao_canal) + ": " + getString(rotulo)
    }

    private fun verificar() {
        if (verificando) return
        verificando = true
        // The old result is dropped and the button hidden first, so pedirAtualizacao cannot act on
        // a stale version while a check runs.
        versao = null
        botaoAtualizar.visibility = View.GONE
        estadoAtualizacao.text = getString(R.string.atualizacao_verificando)
        Thread {
            var achada: Atualizacao.Versao? = null
            // texto is either the found or up-to-date text, or whatever falha returns for the
            // exception.
            val texto = try {
                achada = Atualizacao.buscar(this)
                achada?.let { getString(R.string.atualizacao_disponivel, it.nome) } ?: getString(R.string.atualizacao_em_dia)
            } catch (e: Exception) {
                Logs.escrever(this, "Verificação de atualização falhou: $e")
                falha(e)
            }
            runOnUiThread {
                verificando = false
                versao = achada
                botaoAtualizar.visibility = if (achada != null) View.VISIBLE else View.GONE
                estadoAtualizacao.text = texto
            }
        }.start()
    }

    /**
     * The four network exceptions map to one no-connection text. A hash mismatch is known by a
     * message equal to the atualizacao_hash string. Anything else shows its message, or its
     * toString when the message is null.
     */
    private fun falha(e: Exception): String = when {
        e is UnknownHostException || e is ConnectException || e is NoRouteToHostException || e is SocketTimeoutException ->
            getString(R.string.atualizacao_sem_conexao)
        e.message == getString(R.string.atualizacao_hash) -> getString(R.string.atualizacao_hash)
        else -> getString(R.string.atualizacao_falhou, e.message ?: e.toString())
    }

    /** Sem permissão para instalar, leva à tela do sistema que a dá; senão confirma e baixa. */
    private fun pedirAtualizacao() {
        val v = versao ?: return
        // Without permission, the dialog only opens the system setting, and the user has to tap
        // update again once it is granted.
        if (!Atualizacao.podeInstalar(this)) {
            AlertDialog.Builder(this).setMessage(R.string.atualizacao_permitir)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                }
                .setNegativeButton(R.string.voltar, null)
                .show()
            return
        }
        AlertDialog.Builder(this).setMessage(getString(R.string.atualizacao_confirmar, v.nome))
            .setPositiveButton(R.string.atualizacao_atualizar) { _, _ -> baixar(v) }
            .setNegativeButton(R.string.voltar, null)
            .show()
    }

    private fun baixar(v: Atualizacao.Versao) {
        // The button stays disabled until the thread ends, so a second download cannot start
        // alongside.
        botaoAtualizar.isEnabled = false
        Thread {
            val erro = try {
                Atualizacao.baixarEInstalar(this, v, object : Atualizacao.Andamento {
                    override fun baixando(copiados: Long, total: Long) = runOnUiThread {
                        // shr 20 gives whole MiB, so 5_242_880 bytes shows as 5. An unknown total
                        // below zero shows as 0.
                        estadoAtualizacao.text = getString(R.string.atualizacao_baixando, copiados shr 20, maxOf(total, 0L) shr 20)
                    }
                    // a confirmação do sistema volta como resultado do instalador (onNewIntent)
                    override fun aguardandoConfirmacao() {}
                })
                // Success leaves the last progress text in place, and the outcome comes later
                // through resultadoDaInstalacao.
                null
            } catch (e: Exception) {
                Logs.escrever(this, "Atualização falhou: $e")
                falha(e)
            }
            runOnUiThread {
                botaoAtualizar.isEnabled = true
                erro?.let { estadoAtualizacao.text = it }
            }
        }.start()
    }

    private fun resultadoDaInstalacao(intent: Intent?) {
        if (intent?.action != Atualizacao.ACAO_RESULTADO) return
        // A missing status extra counts as STATUS_FAILURE and so shows the failure text.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> estadoAtualizacao.text = getString(R.string.atualizacao_instalada)
            else -> estadoAtualizacao.text = getString(R.string.atualizacao_falhou,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: status.toString())
        }
    }

    private fun sessaoComErro(): Boolean {
        val log = Logs.cauda(this)
        val marca = log.lastIndexOf(Abrir.MARCA_JOGO)
        // Only the log after the last game marker is searched, and with no marker the result is
        // false. "terminou com código -1" and "código 10" match, while "código 0" does not.
        return marca >= 0 && erroNoLog.containsMatchIn(log.substring(marca))
    }

    @Deprecated("API de Activity sem AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Discos.escolhidos checks the request, so a cancel or another request gives an empty list
        // and nothing happens.
        val uris = Discos.escolhidos(requestCode, resultCode, data)
        if (uris.isEmpty()) return
        // The flag is set before atualizar, which disables both buttons and leaves estado free for
        // the import messages.
        importando = true
        atualizar()
        val ui = this
        Thread {
            var novos = 0
            val recusas = mutableListOf<String>()
            val fim = try {
                Discos.importar(ui, uris, object : Discos.Andamento {
                    override fun conferindo(nome: String) = status(getString(R.string.msg_conferindo, nome))
                    override fun copiando(indice: Int, copiados: Long, total: Long) = runOnUiThread {
                        linhas[indice].copiando(copiados, total)
                        // The disc number shown is 1-based, so index 0 appears as disc 1.
                        estado.text = getString(R.string.msg_copiando_disco, indice + 1)
                    }
                    override fun importado(indice: Int, novo: Boolean) { if (novo) novos++ }
                    override fun recusado(nome: String, motivo: String) { recusas += "$nome: $motivo" }
                })
                // For example, 2 new discs with all now present give the plural text plus the
                // all-ready text. 0 new discs with all present give only the all-ready text, and
                // otherwise the none-new text shows.
                when {
                    novos > 0 -> resources.getQuantityString(R.plurals.msg_discos_importados, novos, novos) +
                        if (Discos.todos(ui)) " " + getString(R.string.msg_todos_prontos) else ""
                    Discos.todos(ui) -> getString(R.string.msg_todos_prontos)
                    else -> getString(R.string.msg_nenhum_novo)
                }
            } catch (e: Exception) {
                // The log gets the full stack trace, while the screen shows only the message.
                Logs.escrever(ui, "Importação falhou: ${e.stackTraceToString()}")
                getString(R.string.msg_erro_inesperado, e.message ?: e.toString())
            }
            runOnUiThread {
                importando = false
                atualizar()
                // atualizar has just written the usual message, so this overwrites it with the
                // import result followed by one line per refused file.
                estado.text = (listOf(fim) + recusas).joinToString("\n")
            }
        }.start()
    }
}
