/*
 * Holds the app's dark-blue and gold palette and the factories that build its drawables and
 * widgets. The colour constants feed the builders. fundoTela gives a radial screen background,
 * janela a rounded framed panel with an inset inner line, and botao assembles buttons whose
 * background and text colour depend on Estilo and on the disabled, pressed and focused states. dp
 * converts density-independent sizes for all of them. carregarLogo reads the logo from assets in
 * two passes, bounds first and then a sampled decode, and crops its transparent margins.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.TextView

object Visual {
    enum class Estilo { NORMAL, PRINCIPAL, DISCRETO }

    /**
     * Colours are ARGB ints with alpha in the high byte; toInt is needed once alpha is 0x80 or
     * more, because such literals exceed Int range as Long.
     */
    val FUNDO = 0xFF070B1C.toInt()
    private val FUNDO_CENTRO = 0xFF1A2A62.toInt()
    private val FUNDO_BORDA = 0xFF020309.toInt()
    private val JANELA_TOPO = 0xE62A3E88.toInt()
    private val JANELA_BASE = 0xF00A1334.toInt()
    private val JANELA_BORDA = 0xFFC3CFEF.toInt()
    private val JANELA_BORDA_INTERNA = 0x46FFFFFF
    val DIVISOR = 0x40C3CFEF
    val TEXTO = 0xFFF2EDE0.toInt()
    val TEXTO_SECUNDARIO = 0xFF9DA9CB.toInt()
    val OURO = 0xFFE6C46A.toInt()
    private val OURO_CLARO = 0xFFFFE6A6.toInt()
    private val OURO_ESCURO = 0xFFA87F2C.toInt()
    val ERRO = 0xFFF08A72.toInt()
    val AZUL_NOITE = 0xFF0B1330.toInt()

    val SERIFA = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
    val SERIFA_NEGRITO = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val CONDENSADA = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    /**
     * Grayscale filter: setting saturation to 0 keeps only luminance.
     */
    val APAGADO = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })

    /**
     * Adds .5 before truncating to round to the nearest pixel, e.g. 10 dp at density 2.625 gives
     * 26.25 + .5, which becomes 26.
     */
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + .5f).toInt()

    @Suppress("DEPRECATION")
    fun telaCheia(activity: Activity) {
        // API 30 and later use WindowInsetsController; older versions fall back to the deprecated
        // flags, hence the Suppress. In both cases the bars reappear briefly on a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    fun fundoTela(ctx: Context): Drawable {
        val metrics = ctx.resources.displayMetrics
        // The radius follows the longer screen side, so the glow scales with the display. For
        // example, 1920 px gives a radius of 1190.4 px, centred 30% across and 42% down.
        val raio = maxOf(metrics.widthPixels, metrics.heightPixels)
        return GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            colors = intArrayOf(FUNDO_CENTRO, FUNDO, FUNDO_BORDA)
            gradientRadius = raio * .62f
            setGradientCenter(.30f, .42f)
        }
    }

    fun janela(ctx: Context): Drawable {
        val raio = dp(ctx, 10f).toFloat()
        val base = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(JANELA_TOPO, JANELA_BASE)).apply {
            cornerRadius = raio
            setStroke(dp(ctx, 1.5f), JANELA_BORDA)
        }
        val filete = GradientDrawable().apply {
            cornerRadius = raio - dp(ctx, 3f)
            setColor(Color.TRANSPARENT)
            // maxOf keeps the inner line at least 1 px, because at density 0.5, 0.75 dp rounds to
            // 0.
            setStroke(maxOf(1, dp(ctx, .75f)), JANELA_BORDA_INTERNA)
        }
        return LayerDrawable(arrayOf(base, filete)).apply {
            val margem = dp(ctx, 4f)
            // Layer 1 is filete; insetting it by 4 dp on every side draws it as a second frame
            // inside the outer stroke.
            setLayerInset(1, margem, margem, margem, margem)
        }
    }

    fun texto(ctx: Context, s: String = "", tamanho: Float = 14f, cor: Int = TEXTO,
        fonte: Typeface = CONDENSADA) = TextView(ctx).apply {
        text = s
        textSize = tamanho
        setTextColor(cor)
        typeface = fonte
    }

    fun divisor(ctx: Context) = View(ctx).apply { setBackgroundColor(DIVISOR) }

    fun botao(ctx: Context, rotulo: String, estilo: Estilo = Estilo.NORMAL, acao: () -> Unit) =
        Button(ctx).apply {
            text = rotulo
            isAllCaps = false
            typeface = if (estilo == Estilo.DISCRETO) SERIFA else SERIFA_NEGRITO
            textSize = if (estilo == Estilo.DISCRETO) 14f else 17f
            letterSpacing = .03f
            // Drops the platform's press elevation animation, so state feedback comes only from
            // the state-list background and text colours.
            stateListAnimator = null
            background = fundoBotao(ctx, estilo)
            setTextColor(corTextoBotao(estilo))
            val vertical = if (estilo == Estilo.DISCRETO) 7f else 11f
            val horizontal = if (estilo == Estilo.DISCRETO) 14f else 24f
            setPadding(dp(ctx, horizontal), dp(ctx, vertical), dp(ctx, horizontal), dp(ctx, vertical))
            // Remove the platform's large minimum size so padding defines the button height.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setOnClickListener { acao() }
        }

    private fun forma(ctx: Context, topo: Int, base: Int, borda: Int, larguraBorda: Float) =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(topo, base)).apply {
            cornerRadius = dp(ctx, 7f).toFloat()
            // A zero width skips the stroke entirely; the transparent DISCRETO states rely on
            // this.
            if (larguraBorda > 0f) setStroke(dp(ctx, larguraBorda), borda)
        }

    private fun fundoBotao(ctx: Context, estilo: Estilo): StateListDrawable {
        // The destructured order must match the addState order below, because each position maps
        // to one state.
        val (desativado, pressionado, focado, normal) = when (estilo) {
            Estilo.NORMAL -> listOf(
                forma(ctx, 0x6024376F, 0x60111B42, 0x507088C2, 1f),
                forma(ctx, 0xFF101A3E.toInt(), 0xFF0A1230.toInt(), OURO, 2f),
                forma(ctx, 0xFF3A57A6.toInt(), 0xFF1A2A62.toInt(), OURO, 2f),
                forma(ctx, 0xFF24376F.toInt(), 0xFF111B42.toInt(), 0xFF7088C2.toInt(), 1f),
            )
            Estilo.PRINCIPAL -> listOf(
                forma(ctx, 0x601A2550, 0x600C1430, 0x50E6C46A, 1.5f),
                forma(ctx, OURO_ESCURO, 0xFF7E5E1E.toInt(), OURO_CLARO, 2f),
                forma(ctx, 0xFFF3D27A.toInt(), 0xFFB98C30.toInt(), OURO_CLARO, 2f),
                forma(ctx, 0xFF1F2D63.toInt(), 0xFF0C1532.toInt(), OURO, 1.5f),
            )
            Estilo.DISCRETO -> listOf(
                forma(ctx, 0, 0, 0, 0f),
                forma(ctx, 0x30FFFFFF, 0x30FFFFFF, OURO, 1f),
                forma(ctx, 0x18FFFFFF, 0x10FFFFFF, OURO, 1f),
                forma(ctx, 0, 0, 0, 0f),
            )
        }
        // StateListDrawable uses the first matching entry, so disabled outranks pressed, which
        // outranks focused. The empty set matches every state, so it must come last.
        return StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), desativado)
            addState(intArrayOf(android.R.attr.state_pressed), pressionado)
            addState(intArrayOf(android.R.attr.state_focused), focado)
            addState(intArrayOf(), normal)
        }
    }

    private fun corTextoBotao(estilo: Estilo): ColorStateList {
        // Same order and first-match rule as fundoBotao, so text and background change together.
        val estados = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(),
        )
        val cores = when (estilo) {
            // Alpha 0x70, about 44% opacity, dims the text of disabled buttons.
            Estilo.NORMAL -> intArrayOf(0x70F2EDE0, OURO_CLARO, OURO_CLARO, TEXTO)
            Estilo.PRINCIPAL -> intArrayOf(0x70E6C46A, AZUL_NOITE, AZUL_NOITE, OURO)
            Estilo.DISCRETO -> intArrayOf(0x709DA9CB, OURO, OURO, TEXTO_SECUNDARIO)
        }
        return ColorStateList(estados, cores)
    }

    // Decodes the logo downsampled towards the given width and trims its transparent margins.
    fun carregarLogo(ctx: Context, larguraMax: Int): Bitmap? = try {
        val caminho = "jogo/gfx/ui/logo.png"
        // inJustDecodeBounds fills outWidth without allocating pixels. The stream is opened again
        // below because this read consumes it.
        val opcoes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.assets.open(caminho).use { BitmapFactory.decodeStream(it, null, opcoes) }
        // Example: outWidth 2000 and larguraMax 600 give 1880 / 2 = 940, which is at least 600, so
        // escala becomes 2. Then 1880 / 4 = 470 stops the loop, so the logo is decoded 1000 px
        // wide.
        var escala = 1
        // Doubles the sample size while 94% of the sampled width still reaches larguraMax.
        while ((opcoes.outWidth * .94f) / (escala shl 1) >= larguraMax) escala = escala shl 1
        ctx.assets.open(caminho).use { entrada ->
            val leitura = BitmapFactory.Options().apply { inSampleSize = escala }
            // If decodeStream returns null, the result is null and nothing is logged.
            BitmapFactory.decodeStream(entrada, null, leitura)?.recortarTransparente()
        }
    } catch (e: Exception) {
        // Any exception, such as a missing asset, is logged and turned into a null logo.
        Logs.escrever(ctx, "Logo não carregado: $e"); null
    }

    private fun Bitmap.recortarTransparente(): Bitmap {
        // A one-row buffer is reused for every line instead of copying the whole bitmap.
        val pixels = IntArray(width)
        var topo = height; var base = -1; var esquerda = width; var direita = -1
        for (y in 0 until height) {
            getPixels(pixels, 0, width, 0, y, width, 1)
            // ushr 24 extracts the alpha byte. Only alpha above 8 counts as visible, so nearly
            // transparent fringe pixels are cropped as well.
            for (x in pixels.indices) if (pixels[x] ushr 24 > 8) {
                if (y < topo) topo = y
                if (x < esquerda) esquerda = x
                if (x > direita) direita = x
                // Rows are scanned top-down, so the last row with a visible pixel ends up as base.
                base = y
            }
        }
        // A bitmap with no visible pixel is returned uncropped.
        if (base < 0) return this
        // The bounds are inclusive, hence the +1. For example, esquerda 10 and direita 109 give a
        // width of 100.
        return Bitmap.createBitmap(this, esquerda, topo, direita - esquerda + 1, base - topo + 1)
    }
}
