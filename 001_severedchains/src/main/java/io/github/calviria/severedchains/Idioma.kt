/*
 * Keeps the app's own language choice apart from the device language. On Android 13 and later the
 * choice lives in the LocaleManager's application locales. On older versions it is stored in a
 * private preferences file, and each Activity must wrap its base context with contexto, so a
 * change only shows after a recreate. atual reads whichever store applies and folds it into one of
 * OPCOES, and mostrarEscolha builds a dialog over OPCOES that calls escolher only when the pick
 * differs from the current one.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.app.Dialog
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.LocaleList
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import java.util.Locale

/**
 * Escolha de idioma do app, independente do idioma do celular.
 *
 * Como: guardamos a escolha e montamos um contexto de recursos com ela.
 *  - Android 13+ : a API oficial LocaleManager (idioma do app isolado do sistema).
 *  - Android 12 ou anterior: a escolha fica nos prefs do app, o contexto é
 *    reconfigurado e a Activity é recriada.
 */
object Idioma {

    /**
     * The file name and key are read and written only below SDK 33; renaming either drops any
     * choice already saved there.
     */
    private const val PREFS = "preferencias"
    private const val CHAVE = "idioma"

    /**
     * Códigos de idioma suportados.
     * "" = segue o idioma do sistema.
     */
    val OPCOES = listOf("", "pt-BR", "es", "en")

    /** Idioma escolhido pelo usuário ("" se segue o sistema). */
    fun atual(ctx: Context): String {
        // SDK 33 is the first level with LocaleManager, so this split matches the one in contexto
        // and escolher.
        val tags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.getSystemService(LocaleManager::class.java)
                .applicationLocales.toLanguageTags()
        } else {
            // The ?: "" keeps the result non-null, so a missing key behaves like "follow the
            // system".
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE, "") ?: ""
        }
        // Pode haver vários ("pt-BR,en"): vale o primeiro.
        return normalizar(tags.substringBefore(','))
    }

    // Reduz o tag a um dos idiomas do app:
    //  - vazio            -> "" (seguir o sistema)
    //  - "pt..."          -> pt-BR
    //  - "es..."          -> es
    //  - qualquer outro   -> en
    private fun normalizar(tag: String): String = when {
        tag.isEmpty() -> ""
        // This is a prefix test on the raw tag, so "pt-PT" also becomes "pt-BR" and "es-419"
        // becomes "es".
        tag.startsWith("pt") -> "pt-BR"
        tag.startsWith("es") -> "es"
        else -> "en"
    }

    /**
     * Contexto de recursos com o idioma escolhido (Android 12 ou anterior).
     * No Android 13+ o LocaleManager já cuida disso e o contexto volta como está.
     */
    fun contexto(base: Context): Context {
        // On 13+ the platform applies the application locale itself, so wrapping here would be
        // redundant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val tag = atual(base)
        // An empty tag means "follow the system", so the device configuration is left untouched.
        if (tag.isEmpty()) return base
        // The configuration is copied so that the base context's own configuration is not changed.
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocales(LocaleList(Locale.forLanguageTag(tag)))
        // The returned context's resources resolve strings in the chosen locale, and
        // attachBaseContext installs it.
        return base.createConfigurationContext(cfg)
    }

    /**
     * Aplica o idioma escolhido. No Android 12 ou anterior a Activity é recriada
     * para reabrir a interface já no idioma novo.
     */
    fun escolher(activity: Activity, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // An empty LocaleList clears the app override and returns to the system language.
            activity.getSystemService(LocaleManager::class.java).applicationLocales =
                if (tag.isEmpty()) LocaleList.getEmptyLocaleList()
                else LocaleList.forLanguageTags(tag)
            return
        }
        // Android <= 12: persiste e recria a Activity para os recursos serem
        // reavaliados com o novo contexto.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CHAVE, tag).commit()
        activity.recreate()
    }

    /** Nome do idioma para exibir, no próprio idioma que ele representa. */
    fun nome(ctx: Context, tag: String): String {
        // o rótulo "segue o sistema" vem do res/ (traduzido)
        return when (tag) {
            "" -> ctx.getString(R.string.idioma_sistema)
            "pt-BR" -> "Português (Brasil)"
            "es" -> "Español"
            else -> "English"
        }
    }

    /** Mostra o diálogo de escolha de idioma. Sempre a partir de uma Activity. */
    fun mostrarEscolha(activity: Activity) {
        // Shorthand for turning dp sizes into pixels through Visual.dp.
        val px = { dp: Float -> Visual.dp(activity, dp) }
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // This is read once and serves both to highlight the current option and to skip reapplying
        // it on click.
        val atualTag = atual(activity)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = Visual.janela(activity)
            setPadding(px(22f), px(16f), px(22f), px(18f))
        }

        box.addView(
            Visual.texto(activity, activity.getString(R.string.idioma_titulo), 15f,
                Visual.OURO, Visual.SERIFA_NEGRITO).apply { letterSpacing = 0.3f }
        )
        box.addView(Visual.divisor(activity), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = px(8f); bottomMargin = px(4f) })

        // Botão do idioma atual: destacado e ponto de partida do foco.
        var inicial: View? = null
        // One button is built per option, in OPCOES order; for example, if atual gives "es", the
        // "Español" button gets PRINCIPAL and becomes inicial.
        for (opcao in OPCOES) {
            val selecionado = opcao == atualTag
            val estilo = if (selecionado) Visual.Estilo.PRINCIPAL else Visual.Estilo.NORMAL
            val linha = Visual.botao(activity, nome(activity, opcao), estilo) {
                dialog.dismiss()
                // Choosing the option already active only closes the dialog, which avoids a
                // needless recreate on Android 12 and lower.
                if (opcao != atualTag) escolher(activity, opcao)
            }
            box.addView(linha, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(8f) })
            if (selecionado) inicial = linha
        }

        dialog.setContentView(box)
        // fundo da janela transparente: só o quadro desenhado aparece
        dialog.window?.apply {
            // Colour 0 is fully transparent, so only the box's own background is visible.
            setBackgroundDrawable(ColorDrawable(0))
            // The width is fixed at 320 dp and the height follows the content.
            setLayout(px(320f), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // A seleção atual recebe o foco (útil com D-pad/controle).
        dialog.setOnShowListener { inicial?.requestFocus() }
        // show() comes after the listener is set, so the focus request runs when the dialog
        // appears.
        dialog.show()
    }
}
