package io.github.calviria.severedchains

import android.content.Intent
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import legend.core.platform.AndroidBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JogoTest {
    @Test
    fun jogarComOsQuatroDiscos() {
        val app = RuntimeEnvironment.getApplication()
        Discos.IDS.indices.forEach { Discos.arquivo(app, it).apply { parentFile!!.mkdirs() }.writeBytes(MenuTest.discoFalso(Discos.IDS[it])) }
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tocar(menu.window.decorView, app.getString(R.string.jogar))
        var intent: Intent? = null
        esperar(oQue = "TelaActivity") { shadowOf(menu).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Jvm.CLASSE_DO_JOGO, intent!!.getStringExtra(TelaActivity.EXTRA_CLASSE))

        val controle = Robolectric.buildActivity(TelaActivity::class.java, intent).setup()
        val tela = controle.get()
        esperar(60, "o jogo rodando") { Logs.cauda(app).contains("Severed Chains (stand-in): 800x480") }
        assertEquals(Native.RODANDO, Native.estado())

        // tecla, eixo e toque chegam à fila nativa, lida como o jogo a lê
        System.setProperty("sc.android.bridge", System.getProperty("java.library.path") + "/libscjvm.so")
        tela.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        tela.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0f, 0).apply { source = InputDevice.SOURCE_JOYSTICK })
        tela.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        val ints = IntArray(2)
        val floats = FloatArray(2)
        assertEquals(1, AndroidBridge.nextEvent(ints, floats))
        assertEquals(listOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN), ints.toList())
        assertEquals(2, AndroidBridge.nextEvent(ints, floats))
        assertEquals(MotionEvent.AXIS_X to 0.5f, ints[0] to floats[0])
        repeat(9) { assertEquals(2, AndroidBridge.nextEvent(ints, floats)) }
        assertEquals(3, AndroidBridge.nextEvent(ints, floats))
        assertEquals(listOf(10f, 20f), floats.toList())
        assertEquals(0, AndroidBridge.nextEvent(ints, floats))

        // links pedidos pelo lado Java: só http(s) abre
        AndroidBridge.openUrl("file:///etc/passwd")
        AndroidBridge.openUrl("https://example.org/ajuda")
        var aberto: Intent? = null
        esperar(oQue = "o link aberto") { shadowOf(tela).nextStartedActivity?.also { aberto = it } != null }
        assertEquals(Intent.ACTION_VIEW to "https://example.org/ajuda", aberto!!.action to aberto!!.dataString)
        assertNull(shadowOf(tela).nextStartedActivity)
        assertTrue(Logs.cauda(app).contains("Link recusado (só http/https): file:///etc/passwd"))

        // Voltar abre o alerta, BUTTON_B fecha, confirmar encerra
        val raiz = tela.window.decorView
        tela.onBackPressed()
        achar(raiz, app.getString(R.string.sair_titulo))
        tela.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        tela.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B))
        assertTrue(textos(raiz).none { it.text == app.getString(R.string.sair_titulo) })
        tela.onBackPressed()
        tocar(raiz, app.getString(R.string.sair_confirmar))
        assertTrue(tela.isFinishing)
        controle.pause()
        assertTrue(AndroidBridge.shouldQuit())
        esperar(60, "o fim do jogo") { Native.estado() == Native.TERMINOU }
        assertTrue(Logs.cauda(app).contains("Severed Chains (stand-in): quit"))
    }
}
