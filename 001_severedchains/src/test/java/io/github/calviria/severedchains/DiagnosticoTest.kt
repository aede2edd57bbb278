/*
 * Robolectric tests of the diagnostics screen. The first one turns on the GLES switch, starts M1
 * and follows the JvmActivity intent. It checks that the JVM option line written to the log
 * carries the flag. The second one saves the log through a create-document request answered with a
 * file URI, and then clears the log.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiagnosticoTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun chaveGlesTrocaORotuloEVaiParaAProximaPartida() {
        // controle.get() returns the same activity each time, so diag is the screen the toggle was
        // tapped on.
        val controle = Robolectric.buildActivity(DiagnosticoActivity::class.java).setup()
        tocar(controle.get().window.decorView, app.getString(R.string.diag_gles_desligado))
        val diag = controle.get()
        achar(diag.window.decorView, app.getString(R.string.diag_gles_ligado))

        tocar(diag.window.decorView, app.getString(R.string.diag_m1))
        var intent: Intent? = null
        // The launch reaches JvmActivity off the click, so the test polls for the started intent.
        esperar(oQue = "JvmActivity") { shadowOf(diag).nextStartedActivity?.also { intent = it } != null }
        Robolectric.buildActivity(JvmActivity::class.java, intent).setup()
        // Up to 60 s are allowed here because the JVM has to start and write its options line.
        esperar(60, "as opções da JVM no log") { Logs.cauda(app).contains("libjvm (stand-in): opções:") }
        val opcoes = Logs.cauda(app).lines().first { it.contains("libjvm (stand-in): opções:") }
        assertTrue(opcoes, opcoes.contains(" -Dsc.gles.diag=true"))
    }

    @Test
    fun salvarLogGravaOLogCompletoELimparEsvazia() {
        Logs.escrever(app, "linha de teste do log")
        val diag = Robolectric.buildActivity(DiagnosticoActivity::class.java).setup().get()
        // The button's label is the salvar_log string followed by an ellipsis.
        tocar(diag.window.decorView, app.getString(R.string.salvar_log) + "…")
        val pedido = shadowOf(diag).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.intent.action)
        val destino = File(app.cacheDir, "salvo.txt")
        // The result is handed straight to the activity as if the picker had returned this file.
        shadowOf(diag).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destino)))
        assertEquals(app.getString(R.string.log_salvo), ShadowToast.getTextOfLatestToast())
        val salvo = destino.readText()
        assertTrue(salvo.startsWith("==== SC-Android: log completo ===="))
        assertTrue(salvo.contains("linha de teste do log"))

        tocar(diag.window.decorView, app.getString(R.string.diag_limpar_log))
        // After the clear button is tapped, the tail must be empty and not merely shorter.
        assertEquals("", Logs.cauda(app))
    }
}
