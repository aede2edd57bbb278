package io.github.calviria.severedchains

// De onde vem o app e de onde vem o jogo, centralizado num lugar só.
object Projeto {
    // o projeto original do jogo
    const val URL_SEVERED_CHAINS = "https://github.com/Legend-of-Dragoon-Modding/Severed-Chains"

    /**
     * The source, issues and JRE links below are built from this, so changing it moves them too.
     */
    const val URL_CODIGO = "https://github.com/autor-exemplo/SeveredChains-AndroidPort"

    // fontes do runtime JRE empacotado
    const val URL_FONTES_JRE = "$URL_CODIGO/releases/tag/deps-jre-25.0.5-1"

    // problemas do port
    const val URL_PROBLEMAS = "$URL_CODIGO/issues"

    // commit do Severed Chains usado no build
    const val COMMIT_SEVERED_CHAINS = "edcf232"

    // o repositório deste port, consultado pela API de releases
    const val REPOSITORIO = "autor-exemplo/SeveredChains-AndroidPort"
    /**
     * GitHub releases endpoint; REPOSITORIO is written separately and must name the same
     * repository as URL_CODIGO.
     */
    const val API_RELEASES = "https://api.github.com/repos/$REPOSITORIO/releases"
}
