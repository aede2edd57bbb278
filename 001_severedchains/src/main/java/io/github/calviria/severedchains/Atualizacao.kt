/*
 * Asks the GitHub releases API for the newest release above the installed versionName that has an
 * .apk asset and suits the chosen channel, then streams that APK into a PackageInstaller session
 * while hashing it. The channel and the time of the last check are kept in a private
 * SharedPreferences file: buscar stamps that time and verificacaoVencida reads it. The Versao that
 * buscar returns is the input to baixarEInstalar. That method reports progress through Andamento,
 * checks the SHA-256 when the release gave one, and commits the session with a PendingIntent that
 * reopens MainActivity carrying ACAO_RESULTADO. Both network methods do blocking I/O in the
 * calling thread.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException

/**
 * Atualizador pelas Releases do GitHub: busca a release mais nova com APK no
 * canal escolhido, baixa o APK e o entrega ao PackageInstaller, que pede a
 * confirmação ao usuário.
 */
object Atualizacao {

    /**
     * Action of the intent that the installer session's PendingIntent delivers back to
     * MainActivity.
     */
    const val ACAO_RESULTADO = "io.github.exampledev.severedchains.RESULTADO_ATUALIZACAO"

    private const val AGENTE = "SeveredChains-Android-updater"
    private const val PREFS = "preferencias"
    private const val CHAVE_CANAL = "canal_atualizacao"
    /**
     * Stores epoch milliseconds; when the key is missing it reads as 0, so the first check on a
     * fresh install is always due.
     */
    private const val CHAVE_ULTIMA = "ultima_verificacao"

    /** Intervalo mínimo entre verificações: ~4x/dia. Os dois canais compartilham. */
    private const val INTERVALO_MS = 6 * 60 * 60 * 1000L

    /**
     * chave is the string written to preferences; canal falls back to ESTAVEL for a missing or
     * unknown stored value.
     */
    enum class Canal(val chave: String) { ESTAVEL("estavel"), TESTE("teste") }

    /** Progresso do download e da instalação. */
    interface Andamento {
        fun aguardandoConfirmacao()
        /**
         * total can be -1 when neither the release size nor Content-Length is known.
         */
        fun baixando(copiados: Long, total: Long)
    }

    /** Release com APK; [sha256] vem em hex quando o asset traz digest SHA-256. */
    class Versao(
        val tag: String,
        val nome: String,
        val apk: String,
        val tamanho: Long,
        val sha256: String?,
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun canal(ctx: Context): Canal =
        Canal.entries.firstOrNull { it.chave == prefs(ctx).getString(CHAVE_CANAL, null) }
            ?: Canal.ESTAVEL

    fun definirCanal(ctx: Context, canal: Canal) {
        prefs(ctx).edit().putString(CHAVE_CANAL, canal.chave).apply()
    }

    /** versionName do app (ex.: "1.1.1.41"). */
    fun versaoInstalada(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"

    /** Passou o intervalo desde a última verificação (feita em QUALQUER canal)? */
    fun verificacaoVencida(ctx: Context): Boolean =
        System.currentTimeMillis() - prefs(ctx).getLong(CHAVE_ULTIMA, 0L) > INTERVALO_MS

    /**
     * Strips one leading "v" and everything from the first '-', then takes each digit run, so
     * "v1.2.3-beta4" gives [1, 2, 3]; a run too large for Int becomes 0.
     */
    private fun numeros(versao: String): List<Int> =
        Regex("\\d+")
            .findAll(versao.removePrefix("v").substringBefore('-'))
            .map { it.value.toIntOrNull() ?: 0 }
            .toList()

    /**
     * Comparação numérica de segmentos ("1.1.1.41" > "1.1.1.40"). Sufixos
     * ("-beta") são ignorados: empate numérico não conta como mais nova.
     */
    private fun maisNova(a: String, b: String): Boolean {
        val na = numeros(a)
        val nb = numeros(b)
        for (i in 0 until maxOf(na.size, nb.size)) {
            val va = na.getOrElse(i) { 0 }
            val vb = nb.getOrElse(i) { 0 }
            if (va != vb) return va > vb
        }
        return false
    }

    /**
     * Melhor release com APK para o canal, maior que a versão instalada.
     * Atualiza o relógio da última verificação (mesmo voltando null).
     */
    @Throws(IOException::class, JSONException::class)
    fun buscar(ctx: Context, canal: Canal = canal(ctx)): Versao? {
        // Only the first page, up to 30 releases, is ever examined.
        val conexao = (URL("${Projeto.API_RELEASES}?per_page=30")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("User-Agent", AGENTE)
        }
        val corpo = try {
            // A non-200 reply throws before the timestamp is written, so a failed request leaves
            // the check still due.
            if (conexao.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("GitHub respondeu ${conexao.responseCode}")
            conexao.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conexao.disconnect()
        }
        // Written before parsing, so a malformed JSON body still counts as a completed check.
        prefs(ctx).edit().putLong(CHAVE_ULTIMA, System.currentTimeMillis()).apply()

        val instalada = versaoInstalada(ctx)
        var melhor: Versao? = null
        val releases = JSONArray(corpo)
        for (i in 0 until releases.length()) {
            val r = releases.getJSONObject(i)
            if (r.optBoolean("draft")) continue
            // Canal estável ignora pré-releases; o canal "teste" também os aceita.
            if (r.optBoolean("prerelease") && canal != Canal.TESTE) continue
            val tag = r.optString("tag_name")
            if (!maisNova(tag, instalada)) continue
            // A release is skipped unless its tag beats the current best, so the order of the
            // response does not matter; between equal tags the first one kept wins.
            if (melhor != null && !maisNova(tag, melhor.tag)) continue
            val assets = r.optJSONArray("assets") ?: continue
            for (j in 0 until assets.length()) {
                val asset = assets.getJSONObject(j)
                val nomeAsset = asset.optString("name")
                // Only the first .apk asset of a release is taken; the break below stops the scan
                // of that release's assets.
                if (!nomeAsset.endsWith(".apk")) continue
                // Keeps the hex after "sha256:"; an absent digest or another algorithm yields
                // null, and the hash check is then skipped.
                val digest = asset.optString("digest")
                    .takeIf { it.startsWith("sha256:") }
                    ?.removePrefix("sha256:")
                val nome = r.optString("name").ifBlank { tag }
                melhor = Versao(tag, nome, asset.optString("browser_download_url"),
                    asset.optLong("size", -1), digest)
                break
            }
        }
        Logs.escrever(
            ctx,
            "Atualização (${canal.chave}): instalada $instalada, " +
                (melhor?.let { "disponível ${it.tag} (${it.tamanho shr 20} MB)" } ?: "em dia"),
        )
        return melhor
    }

    /** Se o usuário concedeu permissão para instalar apps de fora da loja. */
    fun podeInstalar(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /**
     * Baixa o APK, confere o SHA-256 (quando a release o traz) e o entrega ao
     * PackageInstaller; o resultado volta à MainActivity com [ACAO_RESULTADO].
     * Em caso de falha a sessão é abandonada e o erro sai como IOException.
     */
    @Throws(IOException::class)
    fun baixarEInstalar(
        activity: Activity,
        versao: Versao,
        andamento: Andamento,
    ) {
        val instalador = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(activity.packageName)
            if (versao.tamanho > 0) setSize(versao.tamanho)
        }
        val sessaoId = instalador.createSession(params)
        val sessao = instalador.openSession(sessaoId)
        try {
            val conexao = URL(versao.apk).openConnection() as HttpURLConnection
            conexao.connectTimeout = 15000
            conexao.readTimeout = 30000
            conexao.setRequestProperty("User-Agent", AGENTE)
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                if (conexao.responseCode != HttpURLConnection.HTTP_OK)
                    throw IOException("download respondeu ${conexao.responseCode}")
                // conexao.contentLengthLong is -1 when the server sends no length, and that value
                // is then passed to openWrite.
                val total = if (versao.tamanho > 0) versao.tamanho else conexao.contentLengthLong
                conexao.inputStream.use { entrada ->
                    sessao.openWrite("severedchains.apk", 0, total).use { saida ->
                        val buffer = ByteArray(65536)
                        var copiados = 0L
                        var ultimoAviso = 0L
                        while (true) {
                            val lidos = entrada.read(buffer)
                            if (lidos < 0) break
                            saida.write(buffer, 0, lidos)
                            digest.update(buffer, 0, lidos)
                            copiados += lidos
                            val agora = System.nanoTime()
                            // Limits progress callbacks to one per 250 ms of nanoTime; the call
                            // after the loop makes sure the final byte count is always reported.
                            if (agora - ultimoAviso > 250_000_000L) {
                                andamento.baixando(copiados, total)
                                ultimoAviso = agora
                            }
                        }
                        andamento.baixando(copiados, total)
                        // Flushes the written APK to the session before the hash is compared and
                        // the session is committed.
                        sessao.fsync(saida)
                    }
                }
            } finally {
                conexao.disconnect()
            }
            // Lowercase hex of the full stream; the comparison below ignores case, so an uppercase
            // digest also matches.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            if (versao.sha256 != null && !versao.sha256.equals(sha, ignoreCase = true)) {
                throw IOException(activity.getString(R.string.atualizacao_hash))
            }
            Logs.escrever(activity, "Atualização ${versao.tag} baixada (sha256 $sha), pedindo a instalação")
            val intent = Intent(activity, MainActivity::class.java)
                .setAction(ACAO_RESULTADO)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Using sessaoId as the request code keeps the PendingIntents of different sessions
            // apart; FLAG_MUTABLE lets the installer add its status extras.
            val status = PendingIntent.getActivity(
                activity,
                sessaoId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_MUTABLE,
            )
            andamento.aguardandoConfirmacao()
            sessao.commit(status.intentSender)
            sessao.close()
        } catch (e: Exception) {
            // Any failure, including a hash mismatch, discards the session's written bytes; non-IO
            // exceptions are wrapped so that callers only ever see IOException.
            sessao.abandon()
            throw if (e is IOException) e else IOException(e.message ?: e.toString(), e)
        }
    }
}
