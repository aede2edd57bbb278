/*
 * Checks on an Android device that the game's native libraries and shaders work, then shows the
 * result as a solid colour until the app quits. main first creates the EGL/GLES context through
 * AndroidBridge and loads GLES function pointers. It then runs four library checks through teste
 * and finally testeShaders, in that order, because the shader checks issue GL calls on that
 * context. Every failure increments the shared counter falhas, which main reads afterwards to pick
 * the summary line and the clear colour.
 */
package ixverex.m3;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import legend.core.memory.types.IntRef;
import legend.core.platform.AndroidBridge;
import legend.core.renderer.ShaderManager;
import legend.core.renderer.ShaderStage;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLES20;
import org.lwjgl.opengles.GLES32;
import org.lwjgl.stb.STBImage;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.opus.Opus;
import org.lwjgl.util.opus.OpusFile;

import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * As bibliotecas do jogo carregam e funcionam no Android.
 *
 * <p>Exercita stb, libopus, libopusfile e OpenAL Soft pela API de cada binding,
 * e faz a GPU compilar os shaders do jogo transpilados pelo ShaderManager.
 * A tela fica verde se tudo passar e vermelha se algo falhar.
 */
public final class Bibliotecas {

  private Bibliotecas() {
  }

  /**
   * Failure count shared by teste and testeShaders; main reads it after all checks have run, and
   * zero means every check passed.
   */
  private static int falhas;

  /** Cada entrada: nome e os três arquivos (vertex, geometry opcional, fragment). */
  private static final String[][] PROGRAMAS = {
    {"Simple", "simple", null, "simple"},
    {"Copy", "copy", null, "copy"},
    {"Standard", "standard", null, "standard"},
    {"TMD", "tmd", "tmd", "tmd"},
    {"Battle TMD", "battle_tmd", "tmd", "battle_tmd"},
    {"Post", "post", null, "screen"},
  };

  public static void main(final String[] args) {
    System.out.println("== M3a: bibliotecas do jogo ==");

    // If the context cannot be created, main returns before any check runs and before
    // destroyContext, so there is nothing to tear down.
    if(!AndroidBridge.createContext()) {
      System.out.println("[FALHOU] contexto EGL/GLES 3.2");
      return;
    }

    // Must come after createContext, since it binds GLES entry points for the context made current
    // there.
    GLES.createCapabilities();

    teste("stb (PNG grava/lê)", Bibliotecas::testeStb);
    teste("opus (codifica/decodifica)", Bibliotecas::testeOpus);
    teste("opusfile (reconhece formato)", Bibliotecas::testeOpusFile);
    teste("OpenAL Soft (bipe de 1 s)", Bibliotecas::testeOpenAl);
    testeShaders();

    System.out.println(falhas == 0
      ? "== M3a OK: todas as bibliotecas funcionam =="
      : "== M3a terminou com " + falhas + " falha(s) ==");

    // Redraws only a clear colour each frame, so the window keeps showing the verdict until the
    // platform asks to quit.
    while(!AndroidBridge.shouldQuit()) {
      if(AndroidBridge.surfaceLost()) {
        AndroidBridge.releaseSurface();
        // If the lost surface cannot be recreated, the loop ends and the context is destroyed
        // below.
        if(!AndroidBridge.recreateSurface()) {
          break;
        }
      }

      // Math.max keeps the viewport at least 1x1 when the bridge reports a zero size, for example
      // width 0 becomes 1.
      GLES20.glViewport(0, 0, Math.max(1, AndroidBridge.width()), Math.max(1, AndroidBridge.height()));

      if(falhas == 0) {
        GLES20.glClearColor(0.05f, 0.45f, 0.15f, 1.0f);
      } else {
        GLES20.glClearColor(0.55f, 0.05f, 0.05f, 1.0f);
      }

      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      AndroidBridge.swapBuffers();
    }

    AndroidBridge.destroyContext();
    System.out.println("== M3a encerrado ==");
  }

  @FunctionalInterface
  interface Teste {
    /**
     * Returns the detail text for the OK line; declaring Throwable lets teste also catch Errors,
     * such as a native library failing to link.
     */
    String rodar() throws Throwable;
  }

  /**
   * Runs one check, prints its detail on success, or counts a failure and prints the exception and
   * stack trace; it never rethrows, so later checks still run.
   */
  private static void teste(final String nome, final Teste teste) {
    try {
      System.out.printf("[OK]     %s: %s%n", nome, teste.rodar());
    } catch(final Throwable t) {
      falhas++;
      System.out.printf("[FALHOU] %s: %s%n", nome, t);
      t.printStackTrace(System.out);
    }
  }

  /** libstb grava um PNG na memória e o lê de volta. */
  private static String testeStb() {
    final int w = 16;
    final int h = 8;

    final ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
    // Fills 16x8 RGBA pixels, 512 bytes in all; each channel value is cast to a byte and wraps, so
    // for i = 40 the first channel is 280, which becomes 24.
    for(int i = 0; i < w * h; i++) {
      pixels.put((byte)(i * 7)).put((byte)(i * 3)).put((byte)0xFF).put((byte)0xFF);
    }
    // Flip sets position 0 and limit 512, which both the encoder and the later equals comparison
    // rely on.
    pixels.flip();

    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    final boolean ok = STBImageWrite.stbi_write_png_to_func(
      (context, data, size) -> {
        // stb may hand over the PNG in several chunks; each one is copied from native memory into
        // the Java stream in arrival order.
        final ByteBuffer b = MemoryUtil.memByteBuffer(data, size);
        final byte[] copia = new byte[size];
        b.get(copia);
        png.write(copia, 0, size);
      },
      0,
      w,
      h,
      4,
      pixels,
      w * 4
    );
    if(!ok) {
      throw new IllegalStateException("stbi_write_png_to_func falhou");
    }

    // stbi_load_from_memory reads a direct buffer, so the encoded bytes are copied from the heap
    // array into one.
    final ByteBuffer arquivo = BufferUtils.createByteBuffer(png.size());
    arquivo.put(png.toByteArray()).flip();

    try(final MemoryStack stack = MemoryStack.stackPush()) {
      final IntBuffer pw = stack.mallocInt(1);
      final IntBuffer ph = stack.mallocInt(1);
      final IntBuffer pc = stack.mallocInt(1);
      // Asking for 4 channels makes the decoded buffer RGBA whatever channel count the file
      // reports in pc.
      final ByteBuffer lido = STBImage.stbi_load_from_memory(arquivo, pw, ph, pc, 4);
      if(lido == null) {
        throw new IllegalStateException("stbi_load_from_memory: " + STBImage.stbi_failure_reason());
      }

      // ByteBuffer.equals compares the remaining bytes of both buffers, so PNG being lossless
      // means all 512 bytes must match.
      final boolean igual = lido.equals(pixels);
      // The decoded image is freed before the mismatch check throws, so it is released on both
      // paths.
      STBImage.stbi_image_free(lido);
      if(!igual) {
        throw new IllegalStateException("pixels lidos diferentes dos gravados");
      }

      // pw and ph are read before the try ends, because their stack memory is popped when it
      // closes.
      return "PNG %dx%d de %d bytes, pixels conferem".formatted(pw.get(0), ph.get(0), png.size());
    }
  }

  /** libopus: codifica 20 ms de seno a 48 kHz e decodifica de volta. */
  private static String testeOpus() {
    final String versao = Opus.opus_get_version_string();

    final int taxa = 48000;
    // 960 samples at 48000 Hz is 0.020 s, one Opus frame.
    final int amostras = 960; // 20 ms
    try(final MemoryStack stack = MemoryStack.stackPush()) {
      final IntBuffer erro = stack.mallocInt(1);

      // One channel; erro receives the status code, and anything other than 0 is treated as
      // failure.
      final long enc = Opus.opus_encoder_create(taxa, 1, Opus.OPUS_APPLICATION_AUDIO, erro);
      if(erro.get(0) != 0) {
        throw new IllegalStateException("opus_encoder_create: " + erro.get(0));
      }

      final long dec = Opus.opus_decoder_create(taxa, 1, erro);
      if(erro.get(0) != 0) {
        throw new IllegalStateException("opus_decoder_create: " + erro.get(0));
      }

      final ShortBuffer pcm = BufferUtils.createShortBuffer(amostras);
      for(int i = 0; i < amostras; i++) {
        // 440 Hz sine at amplitude 8000, well inside the 16-bit range, so the cast to short never
        // wraps.
        pcm.put((short)(Math.sin(440.0 * 2.0 * Math.PI * i / taxa) * 8000));
      }
      pcm.flip();

      final ByteBuffer pacote = BufferUtils.createByteBuffer(4000);
      // Returns the packet length in bytes, or a negative error code; the 4000-byte buffer caps
      // how large the packet may be.
      final int bytes = Opus.opus_encode(enc, pcm, amostras, pacote);
      if(bytes < 0) {
        throw new IllegalStateException("opus_encode: " + bytes);
      }
      // Limiting the buffer to the packet length makes the decoder see only the encoded bytes and
      // not the unused tail.
      pacote.limit(bytes);

      final ShortBuffer saida = BufferUtils.createShortBuffer(amostras);
      // Last argument 0 disables forward error correction; the result is the number of samples
      // decoded per channel.
      final int decodificadas = Opus.opus_decode(dec, pacote, saida, amostras, 0);

      Opus.opus_encoder_destroy(enc);
      Opus.opus_decoder_destroy(dec);

      if(decodificadas != amostras) {
        throw new IllegalStateException("opus_decode devolveu " + decodificadas);
      }

      return "%s; 20 ms de seno -> %d bytes -> %d amostras".formatted(versao, bytes, decodificadas);
    }
  }

  /**
   * libopusfile: com um buffer deliberadamente não-Opus, {@code op_test} tem de
   * recusar com um código de erro de formato.
   */
  private static String testeOpusFile() {
    final ByteBuffer lixo = BufferUtils.createByteBuffer(64);
    // Bytes 0 to 63 in order, which do not form an Ogg page, so the format probe should reject
    // them.
    for(int i = 0; i < 64; i++) {
      lixo.put((byte)i);
    }
    lixo.flip();

    // With a null header argument, only the verdict on the data is requested, and no header is
    // filled in.
    final int r = OpusFile.op_test(null, lixo);
    // Either a format or a header error counts as the expected rejection; any other value, success
    // included, fails the check.
    if(r != OpusFile.OP_ENOTFORMAT && r != OpusFile.OP_EBADHEADER) {
      throw new IllegalStateException("op_test devolveu " + r + " para dados inválidos");
    }
    return "op_test em dados inválidos -> " + r + " (esperado: não é Ogg Opus)";
  }

  /** OpenAL Soft: abre o dispositivo, toca 1 s de bipe e deixa o som sair. */
  private static String testeOpenAl() throws InterruptedException {
    // A null device name opens the default output device.
    final long dispositivo = ALC10.alcOpenDevice((ByteBuffer)null);
    if(dispositivo == NULL) {
      throw new IllegalStateException("alcOpenDevice devolveu NULL");
    }

    // Order matters: ALC capabilities come from the device, and the AL capabilities are created
    // only after the context is made current.
    final ALCCapabilities alcCaps = ALC.createCapabilities(dispositivo);
    final long contexto = ALC10.alcCreateContext(dispositivo, (IntBuffer)null);
    ALC10.alcMakeContextCurrent(contexto);
    AL.createCapabilities(alcCaps);

    final String nome = ALC10.alcGetString(dispositivo, ALC10.ALC_DEVICE_SPECIFIER);

    final int taxa = 44100;
    final ShortBuffer bipe = BufferUtils.createShortBuffer(taxa); // 1 s de 660 Hz
    for(int i = 0; i < taxa; i++) {
      // Rampa de 2000 amostras no início e no fim para evitar estalos.
      final double envelope = Math.min(1.0, Math.min(i, taxa - i) / 2000.0);
      // The envelope ramps the volume over the first and last 2000 samples; for example i = 500
      // gives 0.25, and mid-buffer it is 1.0, times amplitude 6000.
      bipe.put((short)(Math.sin(660.0 * 2.0 * Math.PI * i / taxa) * 6000 * envelope));
    }
    bipe.flip();

    final int buffer = AL10.alGenBuffers();
    // 44100 mono 16-bit samples at 44100 Hz give exactly one second of sound.
    AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, bipe, taxa);

    final int fonte = AL10.alGenSources();
    AL10.alSourcei(fonte, AL10.AL_BUFFER, buffer);
    AL10.alSourcePlay(fonte);

    // Espera o bipe acabar, com teto de 3 s.
    final long inicio = System.nanoTime();
    // Polls every 20 ms until the source stops; the 3 s ceiling ends the wait if it never reports
    // AL_STOPPED.
    while(AL10.alGetSourcei(fonte, AL10.AL_SOURCE_STATE) != AL10.AL_STOPPED && System.nanoTime() - inicio < 3_000_000_000L) {
      Thread.sleep(20);
    }
    final long ms = (System.nanoTime() - inicio) / 1_000_000;

    // Teardown runs in the reverse order of creation: source, buffer, current context, context,
    // device.
    AL10.alDeleteSources(fonte);
    AL10.alDeleteBuffers(buffer);
    ALC10.alcMakeContextCurrent(NULL);
    ALC10.alcDestroyContext(contexto);
    ALC10.alcCloseDevice(dispositivo);

    return "dispositivo \"%s\", bipe de 660 Hz tocou por %d ms (você deve ter ouvido)".formatted(nome, ms);
  }

  /**
   * Compila e liga os shaders do jogo lidos da pasta em {@code sc.shaders.dir},
   * transpilados pelo {@code ShaderManager}. Cada programa é compilado estágio a
   * estágio, ligado e descartado; falhas são contadas e relatadas.
   */
  private static void testeShaders() {
    // The directory comes from the system property sc.shaders.dir, so it must be set when the app
    // starts.
    final Path pasta = Path.of(System.getProperty("sc.shaders.dir"));
    System.out.println("Shaders do jogo em " + pasta + " (transpilados pelo ShaderManager do upstream):");

    for(final String[] p : PROGRAMAS) {
      final String nome = p[0];
      try {
        // One IntRef is shared by all stages of a program and replaced for the next program, so
        // the transpiler's uniform index carries across stages only within a program.
        final IntRef indiceUniform = new IntRef();
        final List<Integer> estagios = new ArrayList<>();

        try {
          estagios.add(compilar(nome, pasta.resolve(p[1] + ".vsh"), ShaderStage.VERTEX, GLES20.GL_VERTEX_SHADER, indiceUniform));
          if(p[2] != null) {
            // Only entries whose geometry slot is not null get a geometry stage, which needs the
            // GLES 3.2 constant.
            estagios.add(compilar(nome, pasta.resolve(p[2] + ".gsh"), ShaderStage.GEOMETRY, GLES32.GL_GEOMETRY_SHADER, indiceUniform));
          }
          estagios.add(compilar(nome, pasta.resolve(p[3] + ".fsh"), ShaderStage.FRAGMENT, GLES20.GL_FRAGMENT_SHADER, indiceUniform));
        } catch(final Throwable t) {
          // Os estágios já compilados são descartados antes de relatar a falha.
          for(final int s : estagios) {
            GLES20.glDeleteShader(s);
          }
          throw t;
        }

        final int programa = GLES20.glCreateProgram();
        for(final int s : estagios) {
          GLES20.glAttachShader(programa, s);
        }
        GLES20.glLinkProgram(programa);

        final boolean ligou = GLES20.glGetProgrami(programa, GLES20.GL_LINK_STATUS) != 0;
        // The link log is read before the program is deleted, because it cannot be queried
        // afterwards.
        final String logLink = GLES20.glGetProgramInfoLog(programa);

        // Shaders and program are deleted straight after linking, since this code only checks that
        // they link and never draws with them.
        for(final int s : estagios) {
          GLES20.glDeleteShader(s);
        }
        GLES20.glDeleteProgram(programa);

        if(!ligou) {
          throw new IllegalStateException("link: " + logLink);
        }

        System.out.printf("[OK]     shader %s (%d estágios)%n", nome, estagios.size());
      } catch(final Throwable t) {
        falhas++;
        System.out.printf("[FALHOU] shader %s: %s%n", nome, t.getMessage());
        // IllegalStateException messages already carry the GPU log, so a stack trace is printed
        // only for other errors, such as a file that cannot be read.
        if(!(t instanceof IllegalStateException)) {
          t.printStackTrace(System.out);
        }
      }
    }
  }

  /**
   * Reads one source file, transpiles it to GLSL ES and compiles it, returning a shader handle
   * that the caller must delete.
   */
  private static int compilar(final String programa, final Path arquivo, final ShaderStage estagio, final int tipo, final IntRef indiceUniform) throws Exception {
    final String fonte = Files.readString(arquivo, StandardCharsets.UTF_8);
    final String gles = ShaderManager.transpileShader(fonte, estagio, indiceUniform);

    final int s = GLES20.glCreateShader(tipo);
    GLES20.glShaderSource(s, gles);
    GLES20.glCompileShader(s);

    // On failure the shader is deleted here and the first 40 lines of the generated source are
    // printed, so the failing text can be matched against the log in the exception.
    if(GLES20.glGetShaderi(s, GLES20.GL_COMPILE_STATUS) == 0) {
      final String log = GLES20.glGetShaderInfoLog(s);
      GLES20.glDeleteShader(s);
      System.out.println("  GLSL ES gerado para " + arquivo.getFileName() + ":");
      gles.lines().limit(40).forEach(l -> System.out.println("    | " + l));
      throw new IllegalStateException(arquivo.getFileName() + " não compila na GPU: " + log);
    }
    return s;
  }
}
