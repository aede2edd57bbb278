package io.github.calviria.severedchains

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class M1Test {
    @Test
    fun m1RodaHelloETerminaBem() {
        val diag = Robolectric.buildActivity(DiagnosticoActivity::class.java).setup().get()
        tocar(diag.window.decorView, diag.getString(R.string.diag_m1))
        var intent: Intent? = null
        esperar(oQue = "JvmActivity") { shadowOf(diag).nextStartedActivity?.also { intent = it } != null }
        assertEquals(JvmActivity::class.java.name, intent!!.component!!.className)

        val m1 = Robolectric.buildActivity(JvmActivity::class.java, intent).setup().get()
        val terminou = m1.getString(R.string.m1_terminou)
        esperar(60, "m1_terminou") { textos(m1.window.decorView).any { it.text == terminou } }
        esperar(oQue = "o log na tela") { textos(m1.window.decorView).any { it.text.contains("== M1 OK") } }
        val log = textos(m1.window.decorView).first { it.text.contains("== M1 OK") }.text
        assertTrue(log.toString(), log.contains("== M1: Hello (HotSpot no Android) =="))
    }
}
