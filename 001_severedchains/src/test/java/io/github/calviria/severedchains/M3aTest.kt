package io.github.calviria.severedchains

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class M3aTest {
    @Test
    fun m3aChegaAoOkEORuntimeEInstaladoUmaVez() {
        val app = RuntimeEnvironment.getApplication()
        val controle = Robolectric.buildActivity(DiagnosticoActivity::class.java).setup()
        val diag = controle.get()
        val raiz = diag.window.decorView
        tocar(raiz, app.getString(R.string.diag_m3a))
        achar(raiz, app.getString(R.string.preparando_java))
        var intent: Intent? = null
        esperar(oQue = "TelaActivity") { shadowOf(diag).nextStartedActivity?.also { intent = it } != null }
        assertEquals("ixverex/m3/Bibliotecas", intent!!.getStringExtra(TelaActivity.EXTRA_CLASSE))

        val tela = Robolectric.buildActivity(TelaActivity::class.java, intent).setup()
        esperar(90, "a linha de OK do M3a") {
            textos(tela.get().window.decorView).any { it.text.contains("== M3a OK: todas as bibliotecas funcionam ==") }
        }

        tocar(raiz, app.getString(R.string.diag_m3a))
        achar(raiz, app.getString(R.string.abrindo))
        esperar(oQue = "a segunda TelaActivity") { shadowOf(diag).nextStartedActivity != null }
        assertEquals(1, Regex("Instalando runtime Java 25").findAll(Logs.cauda(app, 1 shl 20)).count())

        tela.get().finish()
        tela.pause()
        esperar(oQue = "o fim do M3a") { Native.estado() == Native.TERMINOU }
        assertEquals(0, Native.codigoSaida())
    }
}
