/*
 * Runs the built native launcher from target/cpp/stubs as a child process with a local JDK, a
 * temporary log and a classpath read from the assets. Stdin input is fed in timed steps keyed on
 * log text. Each test then checks the log for the program's own lines and stdout for its "estado …
 * codigo …" report. The last test covers a JDK home that does not exist and a class that cannot be
 * found.
 */
package io.github.calviria.severedchains

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * libscjvm on the device stand-in, with the machine's JDK 25: each program runs as the app would
 * run it, its output in the log and its state and exit code on the device's stdout.
 */
class DispositivoTest {
    private val alvo = File("target")
    private val assets = File(alvo, "assets")
    /**
     * This picks the first JDK folder under /usr/lib/jvm whose name has this prefix. The test
     * fails at once if that folder cannot be listed or has no such JDK.
     */
    private val jdk25 = File("/usr/lib/jvm").listFiles()!!.first { it.name.startsWith("temurin-25") }

    private class Saida(val relatorio: String, val log: String)

    /** [etapas]: each text is written to stdin once the log shows its key ("" at once). */
    private fun rodar(classe: String, vararg etapas: Pair<String, String>, home: File = jdk25): Saida {
        val log = File.createTempFile("dispositivo", ".log")
        /**
         * Blank lines are dropped and each entry is resolved under assets/java, then joined with
         * ":" as absolute paths.
         */
        val classpath = File(assets, "java/classpath.txt").readLines().filter { it.isNotBlank() }
            .joinToString(":") { File(assets, "java/$it").absolutePath }
        /**
         * The launcher's arguments are the JDK home, the log path and the main class, followed by
         * the JVM options.
         */
        val processo = ProcessBuilder(
            File(alvo, "cpp/stubs/dispositivo").absolutePath, home.path, log.path, classe,
            "-Djava.class.path=$classpath", "-Xrs", "--enable-native-access=ALL-UNNAMED",
            "-Dorg.lwjgl.opengles.libname=libGLESv2.so", "-Dorg.lwjgl.egl.libname=libEGL.so",
            "-Dsc.shaders.dir=" + File(assets, "jogo/gfx/shaders").absolutePath,
        ).apply { environment()["ALSOFT_DRIVERS"] = "null" }.start()
        /**
         * Each step waits up to 60 s, polling every 50 ms, for its key in the log, and writes its
         * text even if the key never shows up. An empty key is found at once. use closes stdin
         * after the last step.
         */
        processo.outputStream.use { entrada ->
            for ((chave, texto) in etapas) {
                val limite = System.currentTimeMillis() + 60_000
                while (!log.readText().contains(chave) && System.currentTimeMillis() < limite) Thread.sleep(50)
                entrada.write(texto.toByteArray())
                entrada.flush()
            }
        }
        /**
         * The whole program gets 120 s; stdout is read only after it has ended.
         */
        assertTrue("$classe não terminou", processo.waitFor(120, TimeUnit.SECONDS))
        return Saida(processo.inputStream.bufferedReader().readText(), log.readText())
    }

    @Test
    fun helloDizQuemEEterminaComZero() {
        val s = rodar("ixverex/m1/Hello")
        assertTrue(s.relatorio, s.relatorio.contains("estado ${Native.TERMINOU} codigo 0"))
        assertTrue(s.log, s.log.contains("== M1: Hello (HotSpot no Android) =="))
        assertTrue(s.log, s.log.contains("java.version   25"))
        assertTrue(s.log, s.log.contains("== M1 OK"))
    }

    @Test
    fun m3aPassaEmTodasAsBibliotecasEShaders() {
        val s = rodar("ixverex/m3/Bibliotecas")
        listOf("stb", "opus (", "opusfile", "OpenAL Soft").forEach { assertTrue(s.log, s.log.contains("[OK]     $it")) }
        listOf("Simple", "Copy", "Standard", "TMD", "Battle TMD", "Post").forEach {
            assertTrue(s.log, s.log.contains("[OK]     shader $it ("))
        }
        assertTrue(s.log, s.log.contains("== M3a OK: todas as bibliotecas funcionam =="))
        assertTrue(s.relatorio, s.relatorio.contains("estado 2 codigo 0"))
    }

    @Test
    fun m2EcoaTeclasEYAlternaOGeometryShader() {
        // The steps form a chain. Keys and an axis are sent once the controls are listed, then the
        // Surface is lost and recreated, and after that key 100 is sent once more.
        val s = rodar("ixverex/m2/Tela", "Controles:" to "tecla 96\ntecla 100\neixo 0 0.5\ntoque 0 10 20\n",
            "toque ação" to "perder\n", "Surface perdida" to "recriar\n", "Surface recriada" to "tecla 100\n")
        val log = s.log
        assertTrue(log, log.contains("tecla BUTTON_A (96) desceu"))
        assertTrue(log, log.contains("tecla BUTTON_A (96) subiu"))
        // The geometry shader must go from off to on, and the position check keeps that order.
        assertTrue(log, log.indexOf("geometry shader DESLIGADO") < log.indexOf("geometry shader LIGADO"))
        // Either decimal separator is accepted, since the program may format the axis value with
        // the host's locale.
        assertTrue(log, log.contains("eixo X (0) = 0,50") || log.contains("eixo X (0) = 0.50"))
        assertTrue(log, log.contains("toque ação=0 em (10, 20)"))
        assertTrue(log, log.contains("Surface recriada: 800x480"))
        assertTrue(log, log.contains("== M2 encerrado =="))
        assertTrue(s.relatorio, s.relatorio.contains("estado 2 codigo 0"))
    }

    @Test
    fun semLibjvmDaMenosDoisEClasseInexistenteMenosCinco() {
        // A JDK home that does not exist must give exactly "estado -2 codigo 0". A class that is
        // missing gives -5, with ClassNotFoundException in the log.
        assertEquals("estado -2 codigo 0", rodar("ixverex/m1/Hello", home = File("/nenhum")).relatorio.trim())
        val s = rodar("ixverex/m1/Nenhuma")
        assertTrue(s.relatorio, s.relatorio.contains("estado -5"))
        assertTrue(s.log, s.log.contains("ClassNotFoundException: ixverex.m1.Nenhuma"))
    }
}
