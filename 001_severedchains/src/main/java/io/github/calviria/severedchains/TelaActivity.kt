/*
 * Full-screen Activity that hands a SurfaceView's surface to the native side, forwards controller
 * keys, joystick axes and touches to Native, polls Native for URLs to open, and overlays the tail
 * of the log. onCreate uses the EXTRA_CLASSE extra to decide whether the game is running, builds
 * the layout, and starts the JVM only when Native.estado() is 0. onResume and onPause start and
 * stop two self-reposting runnables on one main-thread Handler. While the exit alert held in
 * confirmacao is open, input routing changes: keys drive its buttons, and touches and axes never
 * reach native code. When the Activity finishes, onPause asks native to shut down and onDestroy
 * then kills the process.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/**
 * Tela cheia que hospeda a `SurfaceView` entregue ao lado nativo, repassa
 * teclas, eixos e toques do controle, abre os links pedidos pelo nativo e
 * mostra a cauda do log por cima da tela.
 *
 * Esconde status/nav bar (imersivo) e mantém a tela ligada.
 */
class TelaActivity : Activity(), SurfaceHolder.Callback {
    companion object {
        /**
         * Intent extra naming the class to start; when it is absent, ixverex/m2/Tela is used.
         */
        const val EXTRA_CLASSE = "classe"
    }

    /**
     * One main-looper Handler is shared by both polling runnables, so removeCallbacks in onPause
     * stops exactly these posts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from handing the surface to native until surfaceDestroyed; it decides between
     * definirJanela and redimensionar.
     */
    private var janelaDefinida = false
    /**
     * Keyed by keyCode, so if two devices hold the same key, only the last deviceId is kept.
     */
    private val apertadas = HashMap<Int, Int>() // keyCode -> deviceId (para soltar ao abrir o alerta)

    private var confirmacao: View? = null // alerta de saída aberto, se houver
    private var botaoContinuar: Button? = null
    private var ehJogo = false // se a classe iniciada é o jogo (legend/game/Main)
    private var mostrarLog = true // log visível por cima da tela
    private lateinit var raiz: FrameLayout

    // Eixos analógicos repassados ao lado nativo.
    private val eixos =
        intArrayOf(
            MotionEvent.AXIS_X,
            MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_HAT_X,
            MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_GAS,
            MotionEvent.AXIS_BRAKE,
        )

    // Repinta o status com as últimas 14 linhas da cauda do log, a cada 500 ms.
    private val atualizarStatus =
        object : Runnable {
            override fun run() {
                // Trailing whitespace is trimmed first, so a final newline doesn't use up one of
                // the 14 lines.
                status.text =
                    Logs.cauda(this@TelaActivity, 8192)
                        .trimEnd()
                        .lines()
                        .takeLast(14)
                        .joinToString("\n")
                // Reposts itself, so it keeps running until onPause removes it; onResume only
                // starts it when mostrarLog is true.
                handler.postDelayed(this, 500)
            }
        }
    private lateinit var status: TextView

    // Busca a próxima URL pedida pelo lado nativo a cada 300 ms e a abre no navegador.
    private val verificarLinks =
        object : Runnable {
            override fun run() {
                val url = Native.proximaUrl()
                // At most one URL is handled per tick, so a burst of requests is opened one every
                // 300 ms.
                if (url != null) abrirLink(url)
                handler.postDelayed(this, 300)
            }
        }

    private fun abrirLink(url: String) {
        val uri = Uri.parse(url)
        // Only http and https pass; any other scheme, or a string with no scheme (null), is logged
        // and dropped.
        if (uri.scheme != "https" && uri.scheme != "http") {
            Logs.escrever(this, "Link recusado (só http/https): $url"); return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Logs.escrever(this, "Nenhum navegador para abrir $url")
        }
    }

    /**
     * Every resource lookup in this Activity goes through the context returned by Idioma.contexto.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Idioma.contexto(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val classe = intent.getStringExtra(EXTRA_CLASSE) ?: "ixverex/m2/Tela"
        // Only the exact name legend/game/Main counts as the game; that hides the log and enables
        // the exit alert in voltar.
        ehJogo = classe == Jvm.CLASSE_DO_JOGO
        mostrarLog = !ehJogo // jogo = sem log; demais telas = log visível

        val sv = SurfaceView(this).apply { holder.addCallback(this@TelaActivity) }
        status =
            TextView(this).apply {
                setTextColor(Color.WHITE)
                setShadowLayer(3f, 1f, 1f, Color.BLACK)
                textSize = 11f
                setPadding(16, 8, 16, 8)
            }
        raiz =
            FrameLayout(this).apply {
                addView(sv)
                addView(status, FrameLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT, Gravity.TOP or Gravity.START))
            }
        setContentView(raiz)
        telaCheia()
        // API 33+: o Voltar chega por este callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, Back arrives here instead of onBackPressed; both routes end in
            // voltar.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    OnBackInvokedCallback { voltar() },
            )
        }

        // Só inicia a JVM se ainda não houver sessão nativa rodando.
        if (Native.estado() == Native.PARADO) {
            Logs.escrever(this, "==== Tela cheia: $classe ====")
            // A result of 0 means success; any other code is described through
            // Native.descreverErro.
            val r = if (ehJogo) Jvm.iniciarJogo(this)
                else Jvm.iniciar(this, classe)
            if (r != 0) {
                Logs.escrever(this, "Falha ao iniciar: ${Native.descreverErro(this, r)}")
                mostrarLog = true // erro aparece no log
            }
        }
        // Set after the start attempt so that a failure can still reveal the log; if a session was
        // already running, the value derived from the extra stands.
        status.visibility = if (mostrarLog) View.VISIBLE else View.GONE
    }

    // Modo imersivo: esconde as barras do sistema (API 30+ via insetsController, antes via flags).
    private fun telaCheia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val c = window.insetsController
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars())
                // If insetsController is null, nothing is hidden; with this behavior, a swipe
                // shows the bars only transiently.
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }
        // Path for older APIs: sticky immersive hides the bars again shortly after a swipe reveals
        // them.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onResume() {
        super.onResume()
        if (mostrarLog) handler.post(atualizarStatus)
        // The link poller always runs while the Activity is resumed, unlike the log runnable.
        handler.post(verificarLinks)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(atualizarStatus)
        handler.removeCallbacks(verificarLinks)
        // Só pede o encerramento quando a Activity está terminando de verdade.
        if (isFinishing) {
            // This runs before onDestroy kills the process; a pause for backgrounding or rotation
            // is not finishing, so the native session keeps running.
            Native.pedirEncerramento()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            Logs.escrever(this, "Tela fechada; encerrando o processo :jvm")
            // Kills this app process outright, which ends every thread in it; it runs after
            // super.onDestroy, so the Activity's own teardown has already happened.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    @Deprecated("Caminho antigo do Voltar (KEYCODE_BACK); o novo é o OnBackInvokedCallback do onCreate")
    override fun onBackPressed() = voltar()

    // Alerta aberto: Voltar fecha só o alerta. Jogo em partida (estado 1): abre o alerta. Senão fecha a tela.
    private fun voltar() {
        if (confirmacao != null) { fecharConfirmacao(); return }
        // State 1 is read fresh on each press, so once native leaves that state, Back closes the
        // screen directly.
        if (ehJogo && Native.estado() == Native.RODANDO) abrirConfirmacao() else finish()
    }

    /** Abre o alerta de saída da partida por cima da tela. Solta os controles e põe o foco
     *  em Continuar; no controle, BUTTON_A ativa o botão focado e BUTTON_B fecha o alerta. */
    private fun abrirConfirmacao() {
        // Released first, so keys or sticks held when Back was pressed don't stay active in the
        // game while input goes to the alert.
        soltarControles()
        val continuar = Visual.botao(this, getString(R.string.sair_continuar),
            Visual.Estilo.PRINCIPAL) { fecharConfirmacao() }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Visual.janela(this@TelaActivity)
            setPadding(Visual.dp(this@TelaActivity, 22f), Visual.dp(this@TelaActivity, 16f),
                Visual.dp(this@TelaActivity, 22f), Visual.dp(this@TelaActivity, 18f))
            addView(Visual.texto(this@TelaActivity, getString(R.string.sair_titulo), 15f,
                Visual.OURO, Visual.SERIFA_NEGRITO).apply { letterSpacing = 0.3f })
            addView(Visual.divisor(this@TelaActivity),
                LinearLayout.LayoutParams(
                    MATCH_PARENT, 1).apply {
                    topMargin = Visual.dp(this@TelaActivity, 8f)
                    bottomMargin = Visual.dp(this@TelaActivity, 10f)
                })
            addView(Visual.texto(this@TelaActivity, getString(R.string.sair_texto),
                13.5f, Visual.TEXTO_SECUNDARIO))
            addView(LinearLayout(this@TelaActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                addView(Visual.botao(this@TelaActivity, getString(R.string.sair_confirmar)) { finish() })
                addView(continuar,
                    LinearLayout.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT).apply {
                        marginStart = Visual.dp(this@TelaActivity, 12f)
                    })
            }, LinearLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT).apply {
                topMargin = Visual.dp(this@TelaActivity, 16f)
            })
        }
        val fundo = FrameLayout(this).apply {
            // A black scrim at 0x99 alpha, about 60% opaque, dims everything under the alert.
            setBackgroundColor(0x99000000.toInt())
            isClickable = true // captura os toques enquanto o alerta está aberto
            // The width is the smaller of the 420 value and the screen width minus the 32 value,
            // so on a narrow screen the dialog shrinks instead of running off the edges.
            addView(root, FrameLayout.LayoutParams(
                minOf(Visual.dp(this@TelaActivity, 420f),
                    resources.displayMetrics.widthPixels - Visual.dp(this@TelaActivity, 32f)),
                WRAP_CONTENT, Gravity.CENTER))
        }
        // Added last to raiz, the scrim covers both the surface and the log text.
        raiz.addView(fundo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        confirmacao = fundo
        botaoContinuar = continuar
        // Focus starts on Continuar, so an unthinking BUTTON_A press keeps the match going.
        continuar.requestFocus()
    }

    private fun fecharConfirmacao() {
        // Does nothing to the layout when no alert is open; clearing both fields sends input back
        // to the game.
        confirmacao?.let { raiz.removeView(it) }
        confirmacao = null
        botaoContinuar = null
        telaCheia() // ao fechar o alerta volta o imersivo
    }

    /** Solta as teclas ainda pressionadas e zera os eixos, para nada ficar preso no jogo. */
    private fun soltarControles() {
        // Sends ACTION_UP with each key's recorded deviceId, as a real release would, then clears
        // the map.
        for ((kc, dev) in apertadas) Native.eventoTecla(kc, KeyEvent.ACTION_UP, dev)
        apertadas.clear()
        // Every forwarded axis is set to 0, which centers the sticks and releases the triggers.
        for (ax in eixos) Native.eventoEixo(ax, 0f)
    }

    private fun ehControle(e: KeyEvent): Boolean {
        // A key counts as controller input if it is a gamepad button, any D-pad code from UP to
        // CENTER whatever its source, or if it comes from a gamepad source.
        if (KeyEvent.isGamepadButton(e.keyCode)) return true
        val s = e.source
        return (e.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER) ||
               (s and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
    }

    // Voltar e volume seguem o caminho padrão. Com o alerta aberto, BUTTON_A ativa o botão focado
    // e BUTTON_B fecha o alerta; senão, teclas de controle vão ao lado nativo.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back and volume are checked first, so they get default handling even when they come from
        // a gamepad or while the alert is open.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return super.dispatchKeyEvent(event)
        if (confirmacao != null) {
            return when (event.keyCode) {
                // Both DOWN and UP are consumed, and the action happens on UP, so no half of the
                // press leaks to the game.
                KeyEvent.KEYCODE_BUTTON_B -> { if (event.action == KeyEvent.ACTION_UP) fecharConfirmacao(); true }
                KeyEvent.KEYCODE_BUTTON_A -> {
                    if (event.action == KeyEvent.ACTION_UP)
                        (currentFocus as? Button)?.performClick() ?: botaoContinuar?.requestFocus()
                    true
                }
                else -> super.dispatchKeyEvent(event) // setas/DPAD navegam
            }
        }
        if (ehControle(event)) {
            // Auto-repeat DOWNs are still consumed but not forwarded, so native sees one DOWN and
            // one UP per press.
            if (event.repeatCount == 0) {
                Native.eventoTecla(event.keyCode, event.action, event.deviceId)
                // Recording held keys lets soltarControles send the matching UP later.
                if (event.action == KeyEvent.ACTION_DOWN) apertadas[event.keyCode] = event.deviceId
                else apertadas.remove(event.keyCode)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // Eixos do joystick vão ao lado nativo; ignorados com o alerta aberto.
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (confirmacao != null) return super.onGenericMotionEvent(event)
        // Only joystick-sourced ACTION_MOVE events are forwarded, and all ten axes are sent every
        // time, unchanged ones included.
        if ((event.source and InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return super.onGenericMotionEvent(event)
        if (event.action != MotionEvent.ACTION_MOVE) return super.onGenericMotionEvent(event)
        for (ax in eixos) Native.eventoEixo(ax, event.getAxisValue(ax))
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (confirmacao != null) return true // alerta aberto: o toque não chega ao jogo
        // Repassa toque e soltura (ação e posição) ao lado nativo.
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP)
            // MOVE and extra-pointer actions are dropped; x and y are the first pointer's position
            // in view pixels.
            Native.eventoToque(event.actionMasked, event.x, event.y)
        return true
    }

    /**
     * Nothing happens here; surfaceChanged always follows creation with the size, and that is
     * where the surface is handed over.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {}

    // Na primeira mudança entrega a surface ao nativo; nas seguintes, só o novo tamanho.
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (!janelaDefinida) {
            Native.definirJanela(holder.surface, width, height)
            janelaDefinida = true
        } else {
            Native.redimensionar(width, height)
        }
    }

    // Solta a janela nativa quando a surface é destruída.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Native.liberarJanela()
        // Clearing the flag makes the next surfaceChanged hand over the new surface instead of
        // only resizing.
        janelaDefinida = false
    }
}
