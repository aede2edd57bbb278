/*
 * Imports the four PlayStation disc images chosen through the system document picker, storing each
 * as discoN.bin in a fixed folder by disc index. pedir opens the picker with request code PEDIDO,
 * and escolhidos turns the matching result into a list of URIs. importar takes each URI in turn:
 * info gets its display name and size, importarUm reads the first 17 raw sectors, and identificar
 * maps the volume identifier to an index in IDS. The stream is then copied to a ".parte" file,
 * which replaces the disc file only after a full copy. Progress and outcomes reach the caller
 * through Andamento and are also written to Logs.
 */
package io.github.calviria.severedchains

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Imagens de disco do Severed Chains.
 *
 * O jogo tem quatro discos. Cada um é recebido pelo seletor de documentos,
 * identificado pelo conteúdo (e não pelo nome do arquivo) e gravado como
 * discoN.bin. Formatos errados (PBP, CHD, ISO, arquivos pequenos demais ou
 * que não são BIN) são recusados com uma mensagem explicada.
 */
object Discos {

    /**
     * Every callback has an empty default body, so a caller overrides only the events it cares
     * about; all are invoked on the thread running importar.
     */
    interface Andamento {
        fun conferindo(nome: String) {}
        fun copiando(indice: Int, copiados: Long, total: Long) {}
        fun importado(indice: Int, novo: Boolean) {}
        fun recusado(nome: String, motivo: String) {}
    }

    /**
     * 17 raw sectors, 17 × 2352 = 39984 bytes, so the buffer reaches sector 16, which holds the
     * primary volume descriptor.
     */
    private const val CABECALHO = 17 * 2352
    private const val SETOR = 2352
    /**
     * 16 × 2352 + 24 = 37656: sector 16 plus the 24-byte prefix of a raw sector, where the
     * descriptor data starts.
     */
    private const val INICIO_PVD = 16 * SETOR + 24
    private const val SETOR_PVD = 16
    /**
     * Free space required beyond the file's own size, 512 MiB.
     */
    private const val MARGEM_LIVRE = 512L * 1024 * 1024

    const val PEDIDO = 4202

    /**
     * The position in this list is the disc index: index 0 is written as disco1.bin.
     */
    val IDS = listOf("SCUS94491", "SCUS94584", "SCUS94585", "SCUS94586")

    fun pasta(ctx: Context) = File(Jvm.pastaDoJogo(ctx), "isos")
    fun arquivo(ctx: Context, indice: Int) = File(pasta(ctx), "disco${indice + 1}.bin")
    fun todos(ctx: Context) = IDS.indices.all { arquivo(ctx, it).isFile }
    /**
     * Returns -1 when the disc file does not exist.
     */
    fun tamanho(ctx: Context, indice: Int): Long = arquivo(ctx, indice).takeIf { it.isFile }?.length() ?: -1L

    fun extraidos(ctx: Context) =
        File(Jvm.pastaDoJogo(ctx), "files/version").isFile

    /**
     * For example, index 0 gives "SCUS-94491".
     */
    fun codigo(indice: Int) = IDS[indice].let { "${it.substring(0, 4)}-${it.substring(4)}" }

    /**
     * Produces, for example, "<label>: 1 ✓  2 –  3 ✓  4 –".
     */
    fun resumo(ctx: Context): String =
        ctx.getString(R.string.discos_resumo) + ": " +
            IDS.indices.joinToString("  ") { "${it + 1} ${if (arquivo(ctx, it).isFile) "✓" else "–"}" }

    fun pedir(activity: Activity) {
        val seletor = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        activity.startActivityForResult(seletor, PEDIDO)
    }

    /**
     * A multiple selection arrives in clipData and a single one in data; another request code, a
     * cancel or a missing intent yields an empty list.
     */
    fun escolhidos(requestCode: Int, resultCode: Int, data: Intent?): List<Uri> {
        if (requestCode != PEDIDO || resultCode != Activity.RESULT_OK || data == null) return emptyList()
        val clip = data.clipData
        return if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        else listOfNotNull(data.data)
    }

    /**
     * Recebe um lote e grava todo o aceitável. Cada arquivo é tratado à parte:
     * uma recusa não desfaz o que já foi importado antes.
     */
    fun importar(ctx: Context, uris: List<Uri>, andamento: Andamento) {
        pasta(ctx).mkdirs()
        Logs.escrever(ctx, "==== Importar discos: ${uris.size} arquivo(s) ====")
        for (uri in uris) {
            val (nome, tamanho) = info(ctx, uri)
            try {
                val entrada = ctx.contentResolver.openInputStream(uri)
                // A provider that returns no stream is refused and the loop moves on to the next
                // URI.
                if (entrada == null) { recusar(ctx, andamento, nome, ctx.getString(R.string.recusa_seletor)); continue }
                entrada.use { importarUm(ctx, it, nome, tamanho, andamento) }
            } catch (e: Exception) {
                // Any exception while reading or copying, including the one importarUm rethrows,
                // becomes a refusal for this file only.
                recusar(ctx, andamento, nome, ctx.getString(R.string.recusa_leitura, e.message ?: e.toString()))
            }
        }
        Logs.escrever(ctx, resumo(ctx))
    }

    private fun recusar(ctx: Context, andamento: Andamento, nome: String, motivo: String) {
        Logs.escrever(ctx, "$nome: ignorado, $motivo")
        andamento.recusado(nome, motivo)
    }

    private fun importarUm(ctx: Context, entrada: InputStream, nome: String, tamanho: Long, andamento: Andamento) {
        andamento.conferindo(nome)
        val inicio = ByteArray(CABECALHO)
        // The header bytes are consumed from the stream here and must be written to the copy
        // first.
        val lidos = lerAte(entrada, inicio)
        val identificado = identificar(ctx, inicio, lidos)
        // identificar returns an Int index on success and a refusal sentence otherwise.
        if (identificado !is Int) { recusar(ctx, andamento, nome, identificado.toString()); return }
        val indice = identificado
        val alvo = arquivo(ctx, indice)

        // Um disco já gravado com o mesmo tamanho é mantido sem nova cópia.
        if (tamanho > 0 && alvo.isFile && alvo.length() == tamanho) {
            Logs.escrever(ctx, "$nome: disco ${indice + 1} já importado (mesmo tamanho), mantido")
            andamento.importado(indice, false)
            return
        }
        // O disco já gravado só sai depois da cópia inteira, então seu espaço não conta.
        val disponivel = pasta(ctx).usableSpace
        // With an unknown size the space check is skipped; a 700 MB image needs 700 + 512 = 1212
        // MB free.
        val preciso = if (tamanho > 0) tamanho + MARGEM_LIVRE else -1L
        if (preciso > 0 && disponivel < preciso) {
            recusar(ctx, andamento, nome,
                ctx.getString(R.string.recusa_espaco, indice + 1, mb(preciso), mb(disponivel)))
            return
        }

        val parte = File(alvo.path + ".parte")
        val inicioCopia = System.nanoTime()
        // Starts at lidos because the header buffer is written before the loop.
        var copiados = lidos.toLong()
        var ultimoAviso = 0L
        andamento.copiando(indice, copiados, tamanho)
        try {
            FileOutputStream(parte).use { saida ->
                saida.write(inicio, 0, lidos)
                val buf = ByteArray(1 shl 20)
                while (true) {
                    val n = entrada.read(buf)
                    if (n < 0) break
                    saida.write(buf, 0, n)
                    copiados += n
                    val agora = System.nanoTime()
                    // Progress reports are throttled to at most one every 200 ms.
                    if (agora - ultimoAviso > 200_000_000L) { ultimoAviso = agora; andamento.copiando(indice, copiados, tamanho) }
                }
            }
        } catch (e: Exception) {
            // The partial file is removed before rethrowing, so importar's catch only has to
            // report the refusal.
            parte.delete()
            throw e
        }

        if (tamanho > 0 && copiados != tamanho) {
            parte.delete()
            recusar(ctx, andamento, nome, ctx.getString(R.string.recusa_incompleta, copiados, tamanho))
            return
        }
        // The old disc is deleted only after the new copy is complete and has been size checked.
        if (alvo.exists()) alvo.delete()
        if (!parte.renameTo(alvo)) {
            parte.delete()
            recusar(ctx, andamento, nome, ctx.getString(R.string.recusa_gravar, alvo.name))
            return
        }
        val segundos = (System.nanoTime() - inicioCopia) / 1e9
        Logs.escrever(ctx, "$nome: disco ${indice + 1} (${IDS[indice]}) importado, ${mb(copiados)} MB em ${"%.1f".format(segundos)} s")
        andamento.importado(indice, true)
    }

    /**
     * Devolve o índice em [IDS] ou a frase da recusa. Lê o descritor primário
     * de volume (CD001) da imagem BIN: o sistema deve ser PLAYSTATION e o
     * identificador do volume um dos códigos em [IDS].
     */
    private fun identificar(ctx: Context, c: ByteArray, lidos: Int): Any {
        // The descriptor must have type 1, the "CD001" signature and version 1; the system
        // identifier sits at offset 7 and the volume identifier at offset 39, each 32 bytes.
        if (lidos >= CABECALHO && c[INICIO_PVD].toInt() == 1 && texto(c, 1, 5) == "CD001" && c[INICIO_PVD + 6].toInt() == 1) {
            val sistema = texto(c, 7, 32)
            if (sistema != "PLAYSTATION") return ctx.getString(R.string.recusa_nao_playstation, sistema)
            val codigo = texto(c, 39, 32)
            val indice = IDS.indexOf(codigo)
            return if (indice >= 0) indice else ctx.getString(R.string.recusa_outro_disco, codigo)
        }
        // Known wrong formats are checked only after the BIN descriptor fails, each by its leading
        // signature.
        if (lidos >= 4 && String(c, 0, 4, Charsets.US_ASCII) == "\u0000PBP")
            return ctx.getString(R.string.recusa_pbp)
        if (lidos >= 8 && String(c, 0, 8, Charsets.US_ASCII) == "MComprHD")
            return ctx.getString(R.string.recusa_chd)
        // Imagem ISO com setores de 2048 bytes.
        if (lidos >= 16 * 2048 + 6 && c[16 * 2048].toInt() == 1 && String(c, 16 * 2048 + 1, 5, Charsets.US_ASCII) == "CD001")
            return ctx.getString(R.string.recusa_iso)
        if (lidos < CABECALHO) return ctx.getString(R.string.recusa_pequeno, lidos)
        return ctx.getString(R.string.recusa_nao_bin)
    }

    // Texto ASCII do descritor de volume, sem espaços e controles nas pontas.
    private fun texto(c: ByteArray, deslocamento: Int, tamanho: Int): String {
        var inicio = 0
        var fim = tamanho - 1
        var achouInicio = false
        val s = String(c, INICIO_PVD + deslocamento, tamanho, Charsets.US_ASCII)
        while (inicio <= fim) {
            val vazio = s[if (!achouInicio) inicio else fim].code <= 0x20
            if (!achouInicio) {
                if (!vazio) achouInicio = true else inicio++
            } else {
                if (!vazio) break
                fim--
            }
        }
        return s.substring(inicio, fim + 1)
    }

    /**
     * read may return fewer bytes than asked, so this loops until the buffer is full or the stream
     * ends; a short result means the stream ended.
     */
    private fun lerAte(entrada: InputStream, buf: ByteArray): Int {
        var total = 0
        while (total < buf.size) {
            val n = entrada.read(buf, total, buf.size - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    private fun info(ctx: Context, uri: Uri): Pair<String, Long> {
        // Falls back to the URI's last path segment for the name and -1 for the size when the
        // provider gives no values.
        var nome = uri.lastPathSegment ?: uri.toString()
        var tamanho = -1L
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { nome = it }
                if (!c.isNull(1)) tamanho = c.getLong(1)
            }
        }
        return nome to tamanho
    }

    /**
     * Whole MiB, truncated: 734003200 bytes gives 700.
     */
    private fun mb(bytes: Long) = bytes shr 20
}
