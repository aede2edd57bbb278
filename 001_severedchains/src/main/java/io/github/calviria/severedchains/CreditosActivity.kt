/*
 * Builds a credits screen that lists each bundled component with its name, authors, an optional
 * description and licence line, and buttons to read the full licence text, open the site, or open
 * a separate source link. Two scroll views share one slot in the layout: the list and a plain-text
 * reader. Opening the reader hides the list and remembers which view had focus, and voltar
 * reverses this or closes the screen. Licence texts are read only when the reader opens, either
 * from app assets or from the directory returned by RuntimeInstaller.javaHome, and any read error
 * is shown as text instead of being thrown. Both the legacy back key and, on API 33 and later, the
 * back-invoked callback route to voltar.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.io.File

/**
 * Créditos: tudo o que entra no empacotamento, com autores, licença completa e código-fonte.
 * Os textos de licença vêm de assets e do diretório do JRE instalado (lidos sob demanda).
 */
class CreditosActivity : Activity() {

    /**
     * Shorthand that passes this activity to Visual.dp; the result is used directly as Int padding
     * and margins below.
     */
    private fun dp(v: Float) = Visual.dp(this, v)

    /** Aplica o idioma escolhido ao contexto da tela. */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Idioma.contexto(newBase))

    /**
     * Assigned only in onCreate, so adicionar's buttons, abrirLeitor and voltar must not run
     * before onCreate has built the views.
     */
    private lateinit var lista: ScrollView
    private lateinit var leitor: ScrollView
    /**
     * The reader's title and text views are reused for every component; abrirLeitor overwrites
     * both on each opening.
     */
    private lateinit var tituloLeitor: TextView
    private lateinit var textoLeitor: TextView

    /** View focada antes de abrir o leitor, para devolver o foco ao voltar. */
    private var focoAntesDoLeitor: View? = null

    /**
     * An empty textos hides the licence button, a null site hides the site button, and a codigo
     * equal to site hides the source button. For example, the first entry passes the same URL
     * twice, so it gets only a site button.
     */
    private class Componente(
        val nome: String,
        val autores: String,
        val descricao: String?,
        /** Título(s) curto(s) da(s) licença(s). */
        val licenca: String?,
        /** Assets "asset:caminho" e/ou "java:caminho-relativo-ao-home" com o(s) texto(s) a exibir. */
        val textos: List<String>,
        val site: String?,
        /** Onde obter o código-fonte, quando distinto do site. */
        val codigo: String? = null,
    )

    /** Componentes empacotados, na ordem em que aparecem na tela. */
    private fun componentes() = listOf(
            Componente(
                getString(R.string.creditos_port_nome),
                "PortDev",
                getString(R.string.creditos_port_descricao, Projeto.COMMIT_SEVERED_CHAINS),
                "AGPL-3.0",
                listOf("asset:jogo/LICENSE"),
                Projeto.URL_CODIGO,
                Projeto.URL_CODIGO,
            ),
            Componente(
                "Severed Chains 3.0.0",
                getString(R.string.creditos_e_colaboradores, "LeadDev"),
                null,
                "AGPL-3.0",
                listOf("asset:jogo/credits.txt", "asset:jogo/LICENSE"),
                Projeto.URL_SEVERED_CHAINS,
                Projeto.URL_SEVERED_CHAINS,
            ),
            Componente(
                "The Legend of Dragoon",
                "© Sony Interactive Entertainment",
                getString(R.string.creditos_lod_descricao),
                null, // proprietário: sem licença de código
                emptyList(),
                null,
            ),
            Componente(
                "OpenJDK 25",
                getString(R.string.creditos_e_colaboradores, "Oracle"),
                getString(R.string.creditos_build_android,
                        "${Projeto.REPOSITORIO} (scripts: JdkBuilder/android-openjdk-build-multiarch)"),
                "GPL-2.0 + Classpath Exception",
                listOf("java:legal/java.base/LICENSE",
                        "java:legal/java.base/ASSEMBLY_EXCEPTION",
                        "java:legal/java.base/ADDITIONAL_LICENSE_INFO"),
                "https://openjdk.org",
                Projeto.URL_FONTES_JRE,
            ),
            Componente(
                "LWJGL 3.4.3",
                "Lightweight Java Game Library",
                getString(R.string.creditos_build_android, Projeto.REPOSITORIO),
                "BSD-3-Clause",
                listOf("asset:licencas/lwjgl.txt"),
                "https://www.lwjgl.org",
                "https://github.com/LWJGL/lwjgl3",
            ),
            Componente(
                "OpenAL Soft",
                getString(R.string.creditos_e_colaboradores, "Sam Sample"),
                null,
                "LGPL-2.0-or-later",
                listOf("asset:licencas/openal-soft.txt"),
                "https://openal-soft.org",
                "https://code.example/samsample/openal-soft",
            ),
            Componente(
                "Opus, Opusfile, Ogg",
                getString(R.string.creditos_e_colaboradores, "Xiph.Org Foundation"),
                null,
                "BSD-3-Clause",
                listOf("asset:licencas/opus.txt", "asset:licencas/opusfile.txt", "asset:licencas/ogg.txt"),
                "https://opus-codec.org",
            ),
            Componente(
                "shaderc, glslang, SPIRV-Tools, SPIRV-Cross",
                getString(R.string.creditos_e_colaboradores, "Google, The Khronos Group"),
                null,
                "Apache-2.0, BSD-3-Clause",
                listOf("asset:licencas/shaderc.txt", "asset:licencas/glslang.txt",
                        "asset:licencas/spirv-tools.txt", "asset:licencas/spirv-cross.txt"),
                "https://github.com/google/shaderc",
            ),
            Componente(
                "FFmpeg 8.0.1, JavaCPP",
                getString(R.string.creditos_e_colaboradores, "FFmpeg, Bytedeco"),
                getString(R.string.creditos_ffmpeg_descricao),
                "LGPL-3.0-or-later, Apache-2.0",
                listOf("asset:licencas/ffmpeg-lgpl-3.0.txt", "asset:licencas/ffmpeg-gpl-3.0.txt",
                        "asset:licencas/apache-2.0.txt"),
                "https://ffmpeg.org",
                "https://github.com/FFmpeg/FFmpeg/tree/n8.0.1",
            ),
            Componente(
                "libc++",
                "LLVM Project",
                null,
                "Apache-2.0 WITH LLVM-exception",
                listOf("asset:licencas/libcxx.txt"),
                "https://libcxx.llvm.org",
            ),
            Componente(
                getString(R.string.creditos_java_nome),
                getString(R.string.creditos_e_colaboradores, "Apache, JOML, ANTLR, fastutil"),
                getString(R.string.creditos_java_descricao),
                getString(R.string.creditos_java_licencas),
                listOf("asset:licencas/bibliotecas-java.txt"),
                null,
            ),
    )

    /**
     * The order matters: the list and the reader must exist before setContentView places them, and
     * focus can only be requested after the views are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = this

        // ── lista ──
        // Primeira view focável da lista: recebe o foco ao abrir a tela.
        var primeiro: View? = null
        val conteudo = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18f), dp(14f), dp(18f), dp(14f))
            addView(Visual.texto(ui, getString(R.string.creditos_intro), 13.5f, Visual.TEXTO)
                    .apply { setLineSpacing(0f, 1.1f) })
            // A divider is added before every entry, including the first, so a rule also separates
            // the intro text from the first component.
            componentes().forEach { componente ->
                addView(Visual.divisor(ui), LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                    topMargin = dp(12f); bottomMargin = dp(10f) })
                val alvo = adicionar(this, componente)
                // Keeps the first non-null result, so entries without buttons are skipped. The
                // proprietary entry, with no texts and no site, returns null.
                if (primeiro == null) primeiro = alvo
            }
        }
        // The scroll bar is hidden. The list is created visible, while the reader starts as GONE.
        lista = ScrollView(ui).apply { background = Visual.janela(ui); isVerticalScrollBarEnabled = false; addView(conteudo) }

        // ── leitor de texto completo ──
        tituloLeitor = Visual.texto(ui, "", 14f, Visual.OURO, Visual.SERIFA_NEGRITO)
        textoLeitor = TextView(ui).apply {
            typeface = Typeface.MONOSPACE
            textSize = 11f; setTextColor(Visual.TEXTO_SECUNDARIO)
        }
        // Made focusable so that abrirLeitor's requestFocus has a target, because the reader's
        // text views are not focusable themselves.
        leitor = ScrollView(ui).apply {
            background = Visual.janela(ui); setPadding(dp(16f), dp(16f), dp(16f), dp(16f)); isFocusable = true
            visibility = View.GONE
            addView(LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL
                addView(tituloLeitor); addView(textoLeitor, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10f) })
            })
        }

        setContentView(LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            background = Visual.fundoTela(ui)
            setPadding(dp(24f), dp(16f), dp(24f), dp(16f))
            // Cabeçalho: título e botão de voltar.
            addView(LinearLayout(ui).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(Visual.texto(ui, getString(R.string.creditos_titulo), 16f, Visual.OURO, Visual.SERIFA_NEGRITO)
                        .apply { letterSpacing = 0.25f }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(Visual.botao(ui, getString(R.string.voltar), Visual.Estilo.DISCRETO) { voltar() })
            })
            // Both panes use height 0 with weight 1. Since exactly one is visible at a time and
            // GONE views take no space, the visible pane fills all the height below the header.
            addView(lista, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(12f) })
            addView(leitor, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(12f) })
        })
        // Applied once the content is set, and again in onWindowFocusChanged.
        Visual.telaCheia(this)
        primeiro?.requestFocus()
        // On API 33 and later, back gestures arrive through this dispatcher, so it is registered
        // here and routed to the same voltar used by onBackPressed and the header button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { voltar() }
    }

    /**
     * Full-screen mode is reapplied every time the window regains focus, for example after
     * returning from a browser opened by abrirLink.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Visual.telaCheia(this)
        }
    }

    /** Adiciona o bloco de uma entrada e devolve a primeira view focável dela (ou null, se não houver botões). */
    private fun adicionar(dono: LinearLayout, c: Componente): View? {
        // Name, authors, description and licence lines go straight into dono. Only the buttons are
        // grouped in a horizontal row, which is added only if it has at least one child.
        dono.addView(Visual.texto(dono.context, c.nome, 16f, Visual.TEXTO, Visual.SERIFA_NEGRITO))
        dono.addView(Visual.texto(dono.context, c.autores, 13f, Visual.TEXTO_SECUNDARIO))
        c.descricao?.let { dono.addView(Visual.texto(dono.context, it, 13f, Visual.TEXTO_SECUNDARIO).apply { setLineSpacing(0f, 1.1f) }) }
        c.licenca?.let { dono.addView(Visual.texto(dono.context, getString(R.string.creditos_licenca, it), 13f, Visual.OURO)) }
        val acoes = LinearLayout(dono.context).apply { orientation = LinearLayout.HORIZONTAL }
        // The lambda captures the whole component, so the texts are read only when the button is
        // pressed, not while the list is being built.
        if (c.textos.isNotEmpty()) acoes.addView(Visual.botao(dono.context, getString(R.string.creditos_ver_licenca), Visual.Estilo.DISCRETO) {
            abrirLeitor(c)
        })
        c.site?.let { acoes.addView(Visual.botao(dono.context, getString(R.string.creditos_site), Visual.Estilo.DISCRETO) { abrirLink(it) }) }
        // Código-fonte só quando distinto do site.
        c.codigo?.takeIf { it != c.site }?.let {
            acoes.addView(Visual.botao(dono.context, getString(R.string.creditos_codigo), Visual.Estilo.DISCRETO) { abrirLink(it) })
        }
        // When there are no buttons, the empty row is never attached, so it leaves no top margin.
        if (acoes.childCount == 0) return null
        dono.addView(acoes, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(4f) })
        // The first button is the licence button if there is one, otherwise the site button,
        // otherwise the source button. onCreate uses it as the initial focus target.
        return acoes.getChildAt(0)
    }

    /**
     * "asset:licencas/lwjgl.txt" opens "licencas/lwjgl.txt" from assets. A "java:" reference is
     * resolved against the Java home, and a missing file yields the not-installed message. Any
     * other prefix yields an empty string. Exceptions become "(ref: message)", so one unreadable
     * file still shows in the reader.
     */
    private fun lerTexto(ref: String): String = try {
        when {
            ref.startsWith("asset:") -> assets.open(ref.removePrefix("asset:")).bufferedReader().use { it.readText() }
            ref.startsWith("java:") -> File(RuntimeInstaller.javaHome(this), ref.removePrefix("java:"))
                    .takeIf { it.isFile }?.readText() ?: getString(R.string.creditos_java_nao_instalado)
            else -> ""
        }
    } catch (e: Exception) { "(${ref}: ${e.message})" }

    /**
     * Focus is saved before any visibility change, because hiding the list would move or clear the
     * current focus.
     */
    private fun abrirLeitor(c: Componente) {
        focoAntesDoLeitor = currentFocus
        tituloLeitor.text = c.nome
        // Every file is read on the calling thread at this point. Multiple texts are joined with a
        // blank line, a 40-character rule and another blank line, so three references produce two
        // separators.
        textoLeitor.text = c.textos.joinToString("\n\n" + "─".repeat(40) + "\n\n") { lerTexto(it) }
        lista.visibility = View.GONE; leitor.visibility = View.VISIBLE
        // The reader view is reused, so without the scroll reset it would keep the previous
        // component's scroll position.
        leitor.scrollTo(0, 0); leitor.requestFocus()
    }

    /**
     * Acts as a two-level back: from the reader it returns to the list and restores the saved
     * focus. From the list it finishes the activity.
     */
    private fun voltar() {
        if (leitor.visibility == View.VISIBLE) {
            leitor.visibility = View.GONE; lista.visibility = View.VISIBLE
            focoAntesDoLeitor?.requestFocus()
        } else finish()
    }

    /**
     * Used on API levels below 33. On newer levels the callback registered in onCreate receives
     * the back event instead.
     */
    @Deprecated("API de Activity sem AndroidX") override fun onBackPressed() = voltar()

    /**
     * When no app can handle ACTION_VIEW for the URL, the URL itself is shown in a long Toast, so
     * the user can still see the address.
     */
    private fun abrirLink(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: ActivityNotFoundException) { Toast.makeText(this, url, Toast.LENGTH_LONG).show() }
    }
}
