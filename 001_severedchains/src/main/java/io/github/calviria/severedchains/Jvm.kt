/*
 * Copies the game files and the Java classpath jars from the APK assets into internal storage,
 * then builds the JVM option list and hands it to Native.iniciarJvm. A stamp file in each
 * destination folder records which APK build did the copy, so later launches of the same build
 * skip the copy. iniciar prepares the files before assembling the options, because the classpath
 * and the shader folder point at the copied locations.
 */
package io.github.calviria.severedchains

import android.content.Context
import android.system.Os
import java.io.File

/**
 * Prepara os arquivos e as opções da JVM e inicia o HotSpot.
 */
object Jvm {

    /** Classe de entrada do jogo. */
    const val CLASSE_DO_JOGO = "legend/game/Main"

    /** Onde os arquivos do jogo ficam no armazenamento interno do app. */
    fun pastaDoJogo(ctx: Context): File = File(ctx.filesDir, "jogo")

    /**
     * Identidade do APK em execução: código da versão + momento da última atualização.
     * É a chave que decide se a cópia dos assets precisa ser refeita.
     */
    private fun seloDoApk(ctx: Context): String {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // For example, a version code of 12 with update time 5000 gives "12-5000"; any reinstall
        // or update changes this and forces a full copy.
        return "${info.longVersionCode}-${info.lastUpdateTime}"
    }

    /** Copia a lista de assets (um caminho por linha) de assets/<pasta>/ para o
     *  armazenamento interno. Devolve a lista de caminhos. */
    private fun copiarAssets(ctx: Context, pasta: String, lista: String, destino: File): List<String> {
        // Blank lines are dropped, and each remaining line is a path relative both to
        // assets/<pasta> and to destino.
        val caminhos = ctx.assets.open("$pasta/$lista").bufferedReader()
            .use { it.readLines().filter { linha -> linha.isNotBlank() } }

        // Já copiado por este mesmo APK: reusar os arquivos em vez de reescrevê-los.
        val selo = File(destino, ".apk")
        val assinatura = seloDoApk(ctx)
        // If the stamp matches, the list is returned without touching any file.
        if (selo.exists() && selo.readText() == assinatura) return caminhos

        val t = System.nanoTime()
        for (caminho in caminhos) {
            val arquivo = File(destino, caminho)
            // This creates intermediate folders for nested paths such as "gfx/shaders/x".
            arquivo.parentFile?.mkdirs()
            ctx.assets.open("$pasta/$caminho").use { entrada ->
                arquivo.outputStream().use { saida -> entrada.copyTo(saida) }
            }
        }
        // O selo só é gravado depois da cópia inteira.
        selo.writeText(assinatura)
        // Nanoseconds are divided by 1_000_000 to give ms, so 2_500_000_000 ns is logged as 2500
        // ms.
        Logs.escrever(ctx, "Copiados ${caminhos.size} arquivos de assets/$pasta em ${(System.nanoTime() - t) / 1_000_000} ms")
        return caminhos
    }

    /** Copia os jars do classpath do Java (classpath.txt nos assets) para o
     *  armazenamento interno e devolve o classpath com os caminhos completos. */
    fun prepararClasspath(ctx: Context): String {
        val destino = File(ctx.filesDir, "java").apply { mkdirs() }
        // For example, the lines "a.jar" and "lib/b.jar" become
        // "<filesDir>/java/a.jar:<filesDir>/java/lib/b.jar".
        return copiarAssets(ctx, "java", "classpath.txt", destino)
            .joinToString(":") { File(destino, it).path }
    }

    /** Copia os arquivos do jogo (arquivos.txt nos assets) para o armazenamento
     *  interno e devolve a pasta do jogo. */
    fun prepararArquivosDoJogo(ctx: Context): File {
        val destino = pastaDoJogo(ctx).apply { mkdirs() }
        copiarAssets(ctx, "jogo", "arquivos.txt", destino)
        // The folder is returned whether or not a copy happened.
        return destino
    }

    /** Inicia o jogo, com a pasta do jogo como diretório de trabalho. */
    fun iniciarJogo(ctx: Context): Int =
        iniciar(ctx, CLASSE_DO_JOGO, pastaDoJogo(ctx))

    /**
     * Monta as opções da JVM e inicia o HotSpot.
     *
     * [mainClass] é a classe Java cujo `main()` o HotSpot executa. [trabalho] é o
     * diretório de trabalho. Retorna o código devolvido por [Native.iniciarJvm].
     */
    fun iniciar(
        ctx: Context,
        mainClass: String,
        trabalho: File = File(ctx.filesDir, "trabalho")
    ): Int {
        // This is passed to the native launcher as the Java home.
        val home = RuntimeInstaller.javaHome(ctx)
        // mkdirs also covers the default "trabalho" folder on first use.
        trabalho.mkdirs()
        // bibliotecas nativas do APK (libscjvm.so e as demais)
        val libDir = ctx.applicationInfo.nativeLibraryDir

        // The game files are prepared even when mainClass is not the game, because sc.shaders.dir
        // below points into this folder.
        val pastaJogo = prepararArquivosDoJogo(ctx)
        val diagGles = DiagnosticoGles.ligado(ctx)
        val opcoes = mutableListOf<String>()
        // Building the classpath also runs the jar copy when the stamp differs.
        opcoes += "-Djava.class.path=" + prepararClasspath(ctx)
        opcoes += "-Djava.io.tmpdir=" + ctx.cacheDir.path
        opcoes += "-Duser.home=" + ctx.filesDir.path
        opcoes += "-Dfile.encoding=UTF-8"
        opcoes += "-Dsun.jnu.encoding=UTF-8"
        // This caps the Java heap at 2048 MB.
        opcoes += "-Xmx2048m"
        // HotSpot replaces %p with the process id, so each crash log gets its own file in the
        // app's log folder.
        opcoes += "-XX:ErrorFile=" + Logs.pasta(ctx).path + "/hs_err_pid%p.log"
        // -Xrs tells HotSpot to limit its use of OS signals.
        opcoes += "-Xrs"
        opcoes += "--enable-native-access=ALL-UNNAMED"
        opcoes += "--sun-misc-unsafe-memory-access=allow"
        opcoes += "-Djoml.fastmath" // joml
        opcoes += "-Djoml.sinLookup"
        opcoes += "-Djoml.useMathFma"
        opcoes += "--add-opens=java.base/java.util=ALL-UNNAMED"
        opcoes += "--add-exports=java.base/jdk.internal.misc=ALL-UNNAMED"
        opcoes += "-Dsc.platform=android"
        // This is the absolute path of libscjvm.so inside the APK's native library folder.
        opcoes += "-Dsc.android.bridge=" + libDir + "/libscjvm.so"
        opcoes += "-Dorg.lwjgl.librarypath=" + libDir
        opcoes += "-Dorg.lwjgl.opengles.libname=libGLESv2.so"
        opcoes += "-Dorg.lwjgl.egl.libname=libEGL.so"
        opcoes += "-Dorg.lwjgl.util.NoHashChecks=true"
        opcoes += "-Dorg.lwjgl.system.allocator=system" // malloc do sistema
        opcoes += "-Dsc.shaders.dir=" + File(pastaJogo, "gfx/shaders").path

        // The property is only added when diagnostics are on, and the environment variable below
        // mirrors the same flag.
        if (diagGles) opcoes += "-Dsc.gles.diag=true"
        opcoes += "-Dsc.android.version=" +
             ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName // versão do app
        opcoes += "-Dsc.android.reportUrl=" + Projeto.URL_PROBLEMAS
        opcoes += "-Dorg.bytedeco.javacpp.platform=android-arm64"
        opcoes += "-Djava.library.path=" + libDir
        // The main class receives no arguments.
        val args = emptyArray<String>()

        // Exportada para o código nativo ler via getenv().
        Os.setenv("SC_GL_DEBUG", if (diagGles) "1" else "0", true)

        Logs.escrever(ctx, "Iniciando HotSpot ($mainClass): java.home=${home.path}, diretório=${trabalho.path}, " +
                "diagnóstico GLES ${if (diagGles) "ligado" else "desligado"}")

        // The code from Native.iniciarJvm is returned unchanged to the caller.
        return Native.iniciarJvm(
            home.path,
            trabalho.path,
            Logs.principal(ctx).path,
            opcoes.toTypedArray(),
            mainClass,
            args
        )
    }

}
