/*
 * The app's start on this machine, where Robolectric is its host: creates MainActivity as the
 * launcher would, writes a PNG of its window (Robolectric's native graphics) and prints the texts
 * on screen. It does the host's part and no more; `mvn -pl 001_severedchains exec:exec` runs it.
 */
package io.github.calviria.severedchains

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

object Iniciar {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric's sandbox loads its own copy of this class: the path goes as a property
        System.setProperty("sc.menu.png", args.firstOrNull() ?: "menu.png")
        val r = JUnitCore.runClasses(Tela::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    class Tela {
        @Test
        fun menu() {
            val png = File(System.getProperty("sc.menu.png")!!)
            val raiz = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(imagem))
            png.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            textos(raiz).filter { it.isShown && it.text.isNotEmpty() }.forEach { println(it.text) }
            println("(${png.path})")
        }
    }
}
