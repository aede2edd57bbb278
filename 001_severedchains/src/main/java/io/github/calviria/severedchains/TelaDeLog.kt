/*
 * Builds a full-screen log viewer on the given activity: a gold title, a status line, a
 * horizontally scrolling row of caller-supplied buttons, and a monospaced, selectable text panel
 * that fills the remaining height. The constructor replaces the activity's content view
 * immediately. iniciar starts a main-thread loop that reloads Logs.cauda every 500 ms and repaints
 * only when the text changed, and parar cancels it. status can be called from any thread because
 * it hands the update to the UI thread.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class TelaDeLog(
    private val activity: Activity,
    titulo: String,
    botoes: List<Pair<String, () -> Unit>>,
) {
    private val texto = TextView(activity).apply {
        typeface = Typeface.MONOSPACE
        textSize = 11f
        setTextColor(Visual.TEXTO_SECUNDARIO)
        setTextIsSelectable(true)
    }
    private val rolagem = ScrollView(activity).apply {
        background = Visual.janela(activity)
        val p = Visual.dp(activity, 14f)
        setPadding(p, p, p, p)
        clipToPadding = true
        addView(texto)
    }
    private val status = Visual.texto(activity, "", 14f, Visual.TEXTO)
    private val handler = Handler(Looper.getMainLooper())
    private var ultimoTexto = ""
    /**
     * Re-posts itself after each run, so a single iniciar keeps the refresh going until parar
     * removes the pending callback.
     */
    private val atualizar = object : Runnable {
        override fun run() { mostrarLog(); handler.postDelayed(this, 500) }
    }

    init {
        fun dp(v: Float) = Visual.dp(activity, v)
        val fileira: LinearLayout
        val raiz = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = Visual.fundoTela(activity)
            setPadding(dp(24f), dp(16f), dp(24f), dp(16f))
            addView(Visual.texto(activity, titulo.uppercase(), 16f, Visual.OURO, Visual.SERIFA_NEGRITO).apply {
                letterSpacing = .25f
            })
            addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4f) })
            fileira = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                for ((rotulo, acao) in botoes) {
                    addView(Visual.botao(activity, rotulo, acao = acao), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                        marginEnd = dp(10f)
                    })
                }
            }
            addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                addView(fileira)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12f); bottomMargin = dp(12f) })
            // Zero height with weight 1 lets the log panel take all vertical space left after the
            // title, status and buttons.
            addView(rolagem, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        activity.setContentView(raiz)
        // Gives D-pad or keyboard focus to the first button; the safe call leaves nothing focused
        // when botoes is empty.
        fileira.getChildAt(0)?.requestFocus()
    }

    fun status(msg: String) = activity.runOnUiThread { status.text = msg }
    fun iniciar() = handler.post(atualizar)
    fun parar() = handler.removeCallbacks(atualizar)

    private fun mostrarLog() {
        val novo = Logs.cauda(activity)
        if (novo == ultimoTexto) return
        // Measured before the text is replaced, so auto-scroll only follows new lines when the
        // reader was already near the bottom. Example: scrollY 900 plus height 600 is 1500, which
        // is at least 1520 − 50, so the view follows.
        val aoFim = rolagem.scrollY + rolagem.height >= texto.height - 50
        ultimoTexto = novo
        texto.text = novo
        // Posted so the scroll runs after layout has measured the taller text.
        if (aoFim) rolagem.post { rolagem.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
