/*
 * Robolectric tests of the main menu's update block, run against a local release server fed from a
 * temporary folder. subirServidor builds the releases and starts the server. Each test then builds
 * MainActivity, whose onResume starts a check, and waits on the screen texts with esperarEstado.
 * The tests then drive the channel button, the update button and the installer's result intent.
 * The last test runs with no server at all.
 */
package io.github.calviria.severedchains

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import releases.Servidor

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own temporary release
     * folder.
     */
    private val pasta = Files.createTempDirectory("releases").toFile()
    private var servidor: Servidor? = null
    /**
     * The APK the stable channel offers; digestQueNaoConfereAbandonaASessao rewrites it and
     * atualizarBaixaParaASessaoEPedeAConfirmacao hashes it.
     */
    private val apk get() = File(pasta, "v1.1.0/severedchains-1.1.0.apk")

    /** Releases acima e abaixo da 1.0.0 instalada: estável, pré-release e rascunho. */
    private fun subirServidor() {
        // Each release is a folder named by its tag, holding an APK named from the tag without its
        // leading "v" and a release.properties file. For example "v1.1.0" gives
        // v1.1.0/severedchains-1.1.0.apk.
        fun release(tag: String, props: String) = File(pasta, tag).apply {
            mkdirs()
            File(this, "severedchains-${tag.drop(1)}.apk").writeText("apk $tag")
            File(this, "release.properties").writeText(props)
        }
        // The four tags cover each case: 0.9.0 is older, 1.1.0 is a named stable release, 1.2.0 is
        // a pre-release without a name and 1.3.0 is a draft. The tests expect 1.1.0 on the stable
        // channel and 1.2.0, shown by its tag, on the test channel.
        release("v0.9.0", "")
        release("v1.1.0", "name=Severed Chains 1.1.0")
        release("v1.2.0", "prerelease=true")
        release("v1.3.0", "draft=true")
        // The server is given the key store under target/releases, its password and port 443.
        val chaves = File("target/releases/chaves.p12").toPath()
        servidor = Servidor(pasta.toPath(), chaves, "segredo", 443).iniciar()
    }

    private fun confirmar() {
        // This taps the positive button of the newest dialog, then idles the main looper so the
        // click's work is run before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This gives the lowercase hex SHA-256, in the form the log line checked below uses.
     */
    private fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @After
    fun parar() { servidor?.parar() }

    private fun esperarEstado(menu: MainActivity, texto: String) =
        esperar(oQue = texto) { textos(menu.window.decorView).any { it.text == texto } }

    @Test
    fun canalEstavelOfereceAMaisNovaEstavelETesteAPreRelease() {
        subirServidor()
        // setup() runs onCreate and onResume, and onResume starts the first check because none has
        // succeeded yet.
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperarEstado(menu, app.getString(R.string.atualizacao_disponivel, "Severed Chains 1.1.0"))
        tocar(menu.window.decorView, app.getString(R.string.atualizacao_canal) + ": " + app.getString(R.string.canal_estavel))
        esperarEstado(menu, app.getString(R.string.atualizacao_disponivel, "v1.2.0"))
        assertEquals(Atualizacao.Canal.TESTE, Atualizacao.canal(app))
    }

    @Test
    fun atualizarBaixaParaASessaoEPedeAConfirmacao() {
        subirServidor()
        // The controller is kept so the installer's result can be delivered later through
        // newIntent.
        val (menu, controle) = Robolectric.buildActivity(MainActivity::class.java).setup().let { it.get() to it }
        esperarEstado(menu, app.getString(R.string.atualizacao_disponivel, "Severed Chains 1.1.0"))
        tocar(menu.window.decorView, app.getString(R.string.atualizacao_atualizar))
        // The first try has no install permission, so the confirmed dialog must lead to the system
        // settings screen and not to a download.
        confirmar()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(menu).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tocar(menu.window.decorView, app.getString(R.string.atualizacao_atualizar))
        confirmar()
        // entregue a sessão, o Robolectric a dá por instalada e manda o resultado pelo IntentSender dela
        var resultado: Intent? = null
        // This polls until the session's result intent is started, and keeps it.
        esperar(oQue = "a sessão entregue") { shadowOf(app).nextStartedActivity?.also { resultado = it } != null }
        assertEquals(Atualizacao.ACAO_RESULTADO, resultado!!.action)
        assertTrue(Logs.cauda(app).contains("Atualização v1.1.0 baixada (sha256 " + sha256(apk.readBytes()) + ")"))

        // o sistema pede a confirmação do usuário
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The pending-user-action status is sent back with a confirmation intent inside it, which
        // the menu must start as it stands.
        controle.newIntent(resultado!!.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        assertEquals(confirmar.action, shadowOf(menu).nextStartedActivity.action)
    }
    @Test
    fun digestQueNaoConfereAbandonaASessao() {
        subirServidor()
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        val menu = controle.get()
        esperarEstado(menu, app.getString(R.string.atualizacao_disponivel, "Severed Chains 1.1.0"))
        // The served file changes after the check has found the release, so the download no longer
        // matches. The menu must show atualizacao_hash and start no installer result.
        apk.writeText("outro apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tocar(menu.window.decorView, app.getString(R.string.atualizacao_atualizar))
        confirmar()
        esperarEstado(menu, app.getString(R.string.atualizacao_hash))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun semServidorDizSemConexaoENaoSeguraAProxima() {
        // A check that fails must show the no-connection text and must leave verificacaoVencida
        // true, so the next onResume checks again.
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperarEstado(menu, app.getString(R.string.atualizacao_sem_conexao))
        assertTrue(Atualizacao.verificacaoVencida(app))
    }
}
