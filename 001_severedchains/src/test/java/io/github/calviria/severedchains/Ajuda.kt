package io.github.calviria.severedchains

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

// Ajuda dos testes: textos na tela, toques por rótulo e espera com o looper principal andando.

fun textos(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    else -> emptyList()
}

fun achar(raiz: View, texto: String): TextView =
    textos(raiz).firstOrNull { it.text.toString() == texto } ?: error("\"$texto\" não está na tela: ${textos(raiz).map { it.text }}")

fun tocar(raiz: View, texto: String) { achar(raiz, texto).performClick(); shadowOf(Looper.getMainLooper()).idle() }

fun esperar(segundos: Int = 20, oQue: String = "", condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (System.currentTimeMillis() < fim) {
        // the main looper's clock moves with real time, so the screens' pollers run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condicao()) return
        Thread.sleep(50)
    }
    fail("não aconteceu em $segundos s: $oQue")
}
