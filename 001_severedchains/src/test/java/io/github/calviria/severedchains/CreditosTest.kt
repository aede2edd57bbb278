/*
 * Robolectric tests of the credits screen, which is always opened through the main menu's button.
 * leitor opens the n-th license reader and returns every text then shown. Back must first close an
 * open reader and only then finish the screen. The site buttons either start a view intent or,
 * when no activity can take it, show the address in a toast.
 */
package io.github.calviria.severedchains

import android.content.Intent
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
class CreditosTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The credits intent is taken from the menu's button, so the test also covers how the menu
     * launches it.
     */
    private fun abrir(): CreditosActivity {
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tocar(menu.window.decorView, app.getString(R.string.creditos))
        val intent = shadowOf(menu).nextStartedActivity
        return Robolectric.buildActivity(CreditosActivity::class.java, intent).setup().get()
    }

    /**
     * n counts the "ver licença" buttons in screen order. Only shown views are joined, so the text
     * is the reader's and not the hidden list.
     */
    private fun leitor(c: CreditosActivity, n: Int): String {
        val raiz = c.window.decorView
        textos(raiz).filter { it.text == app.getString(R.string.creditos_ver_licenca) }[n].performClick()
        return textos(raiz).filter { it.isShown }.joinToString("\n") { it.text }
    }

    @Test
    fun listaTodosEOLeitorMostraOsTextos() {
        val creditos = abrir()
        val raiz = creditos.window.decorView
        // Each entry must be present as an exact text, since achar fails otherwise.
        listOf(app.getString(R.string.creditos_port_nome), "Severed Chains 3.0.0", "The Legend of Dragoon", "OpenJDK 25",
            "LWJGL 3.4.3", "OpenAL Soft", "Opus, Opusfile, Ogg", "shaderc, glslang, SPIRV-Tools, SPIRV-Cross",
            "FFmpeg 8.0.1, JavaCPP", "libc++", app.getString(R.string.creditos_java_nome)).forEach { achar(raiz, it) }

        val jogo = leitor(creditos, 1)
        assertTrue(jogo, jogo.contains("stand-in for the game's credits file") && jogo.contains("GNU Affero"))
        creditos.onBackPressed()
        val opus = leitor(creditos, 5)
        listOf("Opus (libopus)", "Opusfile", "Ogg (libogg)").forEach { assertTrue(opus, opus.contains(it)) }

        creditos.onBackPressed()
        // Reader 2 must say the runtime is not installed until RuntimeInstaller.instalar runs.
        // After that it must show the license text instead.
        assertTrue(leitor(creditos, 2).contains(app.getString(R.string.creditos_java_nao_instalado)))
        creditos.onBackPressed()
        RuntimeInstaller.instalar(app) {}
        val java = leitor(creditos, 2)
        assertTrue(java, java.contains("GNU General Public License") && !java.contains(app.getString(R.string.creditos_java_nao_instalado)))

        creditos.onBackPressed()
        // A back press with a reader open must keep the screen and show the list again, and only
        // the next one finishes it.
        assertTrue(!creditos.isFinishing && textos(raiz).filter { it.isShown }.any { it.text == "OpenJDK 25" })
        creditos.onBackPressed()
        assertTrue(creditos.isFinishing)
    }

    @Test
    fun siteAbreOEnderecoDoProjetoOuMostraNumToast() {
        val creditos = abrir()
        val sites = textos(creditos.window.decorView).filter { it.text == app.getString(R.string.creditos_site) }
        sites[0].performClick()
        val visto = shadowOf(creditos).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Projeto.URL_CODIGO, visto.action to visto.dataString)

        // With checkActivities on, Robolectric refuses intents that no activity handles, which
        // forces the toast fallback for the second site.
        shadowOf(app).checkActivities(true)
        sites[1].performClick()
        assertEquals(Projeto.URL_SEVERED_CHAINS, ShadowToast.getTextOfLatestToast())
    }

}
