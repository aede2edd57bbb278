/*
 * A horizontal row that shows one disc: an orb icon, a column with the disc label and code, and a
 * right column with a status text above a thin progress bar. Callers switch the row between two
 * views. mostrar shows a finished or missing disc and hides the bar, and copiando shows copy
 * progress with the bar visible. Both methods reset the orb's tint and alpha and rewrite the
 * status text and colour, so whichever call came last decides how the row looks.
 */
package io.github.calviria.severedchains

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

// Uma linha de disco no menu: orbe à esquerda, nome e código do disco no meio,
// e à direita o estado com a barra de progresso da cópia embaixo.
internal class LinhaDisco(ctx: Context, val indice: Int) : LinearLayout(ctx) {

    private val orbe = ImageView(ctx).apply { setImageResource(R.drawable.orbe) }
    private val estado: TextView = Visual.texto(ctx, "", 13.5f).apply { gravity = Gravity.END }
    private val barra = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
        // A max of 1000 gives per-mille resolution, and copiando scales its progress to this
        // range.
        max = 1000
        progressTintList = ColorStateList.valueOf(Visual.OURO)
        progressBackgroundTintList = ColorStateList.valueOf(0x40FFFFFF)
        visibility = View.GONE
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val dp = { valor: Float -> Visual.dp(ctx, valor) }
        setPadding(0, dp(3f), 0, dp(3f))

        addView(orbe, LayoutParams(dp(30f), dp(30f)).apply { marginEnd = dp(14f) })

        addView(LinearLayout(ctx).apply {
            orientation = VERTICAL
            addView(Visual.texto(ctx,
                ctx.getString(R.string.disco_n, indice + 1), 16.5f, Visual.TEXTO, Visual.SERIFA_NEGRITO))
            addView(Visual.texto(ctx, Discos.codigo(indice), 12f, Visual.TEXTO_SECUNDARIO))
        })

        addView(LinearLayout(ctx).apply {
            orientation = VERTICAL
            gravity = Gravity.END
            addView(estado, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(barra, LayoutParams(LayoutParams.MATCH_PARENT, dp(4f)).apply { topMargin = dp(5f) })
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(16f) })
    }

    // tamanho em bytes (≥0) = no lugar; negativo = faltando
    fun mostrar(tamanho: Long) {
        barra.visibility = View.GONE
        if (tamanho >= 0) {
            orbe.clearColorFilter(); orbe.alpha = 1f
            // shr 20 divides by 1,048,576 and truncates to whole MiB, so 734,003,200 bytes shows
            // as 700. A size under 1 MiB shows as 0.
            estado.text = context.getString(R.string.disco_pronto, tamanho shr 20)
            estado.setTextColor(Visual.OURO)
        } else {
            // A negative size tints the orb and fades it to 30% alpha.
            orbe.setColorFilter(Visual.APAGADO); orbe.alpha = 0.3f
            estado.text = context.getString(R.string.disco_faltando)
            estado.setTextColor(Visual.TEXTO_SECUNDARIO)
        }
    }

    // progresso da cópia; total ≤ 0 deixa a barra indeterminada
    fun copiando(copiados: Long, total: Long) {
        orbe.clearColorFilter(); orbe.alpha = 0.65f
        barra.visibility = View.VISIBLE
        // When total ≤ 0 the bar is indeterminate and the next line leaves the progress value
        // untouched.
        barra.isIndeterminate = total <= 0
        // The product is computed in Long before toInt. For example, 300 MiB copied of 600 MiB
        // gives 500 of 1000.
        if (total > 0) barra.progress = (copiados * 1000 / total).toInt()
        estado.text = if (total > 0)
            context.getString(R.string.disco_copiando_de, copiados shr 20, total shr 20)
        else
            context.getString(R.string.disco_copiando, copiados shr 20)
        estado.setTextColor(Visual.TEXTO)
    }
}
