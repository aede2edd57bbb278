/*
 * Keeps the GLES diagnostic toggle as a boolean in private shared preferences, read as off until
 * first set.
 */
package io.github.calviria.severedchains

import android.content.Context

/** Preferência que liga ou desliga o diagnóstico GLES. */
object DiagnosticoGles {
	private const val PREFS = "preferencias"
	private const val CHAVE = "diagnostico_gles"

	fun ligado(ctx: Context): Boolean =
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHAVE, false)

	/**
	 * Uses commit, so the value is stored before this returns.
	 */
	fun definir(ctx: Context, ligado: Boolean) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit().putBoolean(CHAVE, ligado).commit()
	}
}
