/*
 * The main menu: the game's logo, the four disc rows, a status line and the buttons to play,
 * import the discs, open the diagnostics and the credits, and choose the language. Built in code
 * with Visual, like the other screens. The import runs off the UI thread, and its Andamento drives
 * the rows and the status line on the UI thread.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Menu principal: logo, discos, linha de estado e os botões do app.
 */
class MainActivity : Activity() {

    private lateinit var linhas: List<LinhaDisco>
    private lateinit var contagem: TextView
    private lateinit var estado: TextView
    private lateinit var jogar: Button
    private lateinit var importar: Button

    /** Importação em andamento: o estado fica com as mensagens dela. */
    private var importando = false

    /** Sinais de erro numa sessão do jogo, no log depois da última [Abrir.MARCA_JOGO]. */
    private val erroNoLog = Regex("ERRO|Falha|Exception|terminou com código -?[1-9]")

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Idioma.contexto(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = this
        fun dp(v: Float) = Visual.dp(ui, v)
        fun largura() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) }

        estado = Visual.texto(ui, "", 14f, Visual.TEXTO).apply { gravity = Gravity.CENTER_HORIZONTAL }
        contagem = Visual.texto(ui, "", 13f, Visual.TEXTO_SECUNDARIO)
        linhas = Discos.IDS.indices.map { LinhaDisco(ui, it) }
        jogar = Visual.botao(ui, getString(R.string.jogar), Visual.Estilo.PRINCIPAL) {
            Abrir.jvm(ui, "Jogo", TelaActivity::class.java, Jvm.CLASSE_DO_JOGO, ::status)
        }
        importar = Visual.botao(ui, getString(R.string.importar_discos)) { Discos.pedir(ui) }

        val conteudo = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24f), dp(16f), dp(24f), dp(16f))
            val larguraLogo = minOf(resources.displayMetrics.widthPixels - dp(48f), dp(420f))
            Visual.carregarLogo(ui, larguraLogo)?.let { logo ->
                addView(ImageView(ui).apply { setImageBitmap(logo); adjustViewBounds = true },
                    LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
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
                        .apply { letterSpacing = .25f }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(contagem)
                })
                addView(Visual.divisor(ui), LinearLayout.LayoutParams(-1, 1).apply {
                    topMargin = dp(8f); bottomMargin = dp(6f) })
                linhas.forEach { addView(it, LinearLayout.LayoutParams(-1, -2)) }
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
        }
        setContentView(ScrollView(ui).apply {
            background = Visual.fundoTela(ui)
            isFillViewport = true
            addView(conteudo)
        })
        Visual.telaCheia(this)
        jogar.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        atualizar()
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
            if (tamanho >= 0) prontos++
            linha.mostrar(tamanho)
        }
        contagem.text = getString(R.string.discos_contagem, prontos, linhas.size)
        val todos = Discos.todos(this)
        jogar.isEnabled = todos && !importando
        importar.isEnabled = !importando
        if (importando) return
        estado.text = getString(when {
            !todos -> R.string.msg_importar
            sessaoComErro() -> R.string.msg_sessao_com_erro
            !Discos.extraidos(this) -> R.string.msg_primeira_extracao
            else -> R.string.msg_pronto
        })
    }

    private fun sessaoComErro(): Boolean {
        val log = Logs.cauda(this)
        val marca = log.lastIndexOf(Abrir.MARCA_JOGO)
        return marca >= 0 && erroNoLog.containsMatchIn(log.substring(marca))
    }

    @Deprecated("API de Activity sem AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uris = Discos.escolhidos(requestCode, resultCode, data)
        if (uris.isEmpty()) return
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
                        estado.text = getString(R.string.msg_copiando_disco, indice + 1)
                    }
                    override fun importado(indice: Int, novo: Boolean) { if (novo) novos++ }
                    override fun recusado(nome: String, motivo: String) { recusas += "$nome: $motivo" }
                })
                when {
                    novos > 0 -> resources.getQuantityString(R.plurals.msg_discos_importados, novos, novos) +
                        if (Discos.todos(ui)) " " + getString(R.string.msg_todos_prontos) else ""
                    Discos.todos(ui) -> getString(R.string.msg_todos_prontos)
                    else -> getString(R.string.msg_nenhum_novo)
                }
            } catch (e: Exception) {
                Logs.escrever(ui, "Importação falhou: ${e.stackTraceToString()}")
                getString(R.string.msg_erro_inesperado, e.message ?: e.toString())
            }
            runOnUiThread {
                importando = false
                atualizar()
                estado.text = (listOf(fim) + recusas).joinToString("\n")
            }
        }.start()
    }
}
