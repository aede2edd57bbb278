package io.github.calviria.severedchains

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Instala o runtime JRE 25 dos assets em filesDir; o SHA-256 do asset marca a versão instalada.
 */
object RuntimeInstaller {

    private const val ASSET_ZIP = "runtime/jre25.zip"
    private const val ASSET_SHA = "runtime/jre25.sha256"

    /** `java.home` que a JVM ganha. */
    fun javaHome(ctx: Context): File = File(ctx.filesDir, "runtime/jre25")

    /**
     * Instala (ou não faz nada se já está no SHA certo) e devolve o `java.home`.
     * [log] recebe progresso e diagnóstico; lança exceção se a extração falhar.
     */
    @Throws(IOException::class)
    fun instalar(ctx: Context, log: (String) -> Unit): File {
        // trim so a trailing newline in the asset does not break the comparison with the stamp.
        val shaAlvo = ctx.assets.open(ASSET_SHA).bufferedReader().use { it.readText().trim() }
        val home = javaHome(ctx)
        val carimbo = File(home, ".sha256")
        val libjvm = File(home, "lib/server/libjvm.so")

        // Skipped only when the stamp matches and libjvm is present; anything else reinstalls.
        if (carimbo.exists() && carimbo.readText().trim() == shaAlvo && libjvm.exists()) {
            log("Runtime Java 25 já instalado (${shaAlvo.take(12)}…)")
            return home
        }

        log("Instalando runtime Java 25 (${shaAlvo.take(12)}…) em ${home.path}")
        val inicio = System.currentTimeMillis()
        // Wiped first so files from an older runtime never mix with the new one.
        home.deleteRecursively()
        home.mkdirs()
        // Trailing separator stops a sibling like jre25x from passing the prefix check.
        val base = home.canonicalPath + File.separator
        var arquivos = 0
        var bytes = 0L

        ctx.assets.open(ASSET_ZIP).buffered(65536).let { crua ->
            ZipInputStream(crua).use { zip ->
                while (true) {
                    val entrada = zip.nextEntry ?: break
                    // canonicalFile resolves ".." and links before the containment check.
                    val destino = File(home, entrada.name).canonicalFile
                    // zip-slip: cada entrada tem que cair dentro de javaHome
                    if (!destino.path.startsWith(base) && destino.path != home.canonicalPath)
                        throw IllegalArgumentException("entrada fora da pasta do runtime: ${entrada.name}")
                    if (entrada.isDirectory) { destino.mkdirs(); continue }
                    // Entries may come without their directory entries, so parents are created
                    // here.
                    destino.parentFile?.mkdirs()
                    FileOutputStream(destino).use {
                        // copyTo reads only the current entry's bytes.
                        bytes += zip.copyTo(it)
                    }
                    arquivos++
                }
            }
        }

        // Checked before writing the stamp, so an incomplete archive is retried next time.
        if (!libjvm.exists()) throw IllegalStateException("lib/server/libjvm.so não veio no runtime")

        // carimbo por último: se a extração morrer no meio, a próxima toca de novo
        carimbo.writeText(shaAlvo)
        log("Runtime instalado: $arquivos arquivos, ${bytes shr 20} MB em ${System.currentTimeMillis() - inicio} ms")
        return home
    }
}
