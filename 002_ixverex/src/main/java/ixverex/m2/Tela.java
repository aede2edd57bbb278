/*
 * Sets up an OpenGL ES 3.2 context through AndroidBridge, prints driver details, and builds two
 * shader programs: one with vertex and fragment stages, and one that adds a pass-through geometry
 * stage. It uploads a single coloured triangle, then runs a frame loop. Each frame drains the
 * input events, rebuilds the surface if it was lost, draws the rotating triangle and swaps
 * buffers. The context must exist before any GL call. The vertex array bound once by
 * criarTriangulo stays bound for every later draw.
 */
package ixverex.m2;

import java.nio.FloatBuffer;
import java.util.Map;

import legend.core.platform.AndroidBridge;

import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLES20;
import org.lwjgl.opengles.GLESCapabilities;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengles.EXTGeometryShader.GL_GEOMETRY_SHADER_EXT;
import static org.lwjgl.opengles.GLES20.*;
import static org.lwjgl.opengles.GLES30.*;

/**
 * LWJGL com GLES 3.2 sobre o contexto EGL criado por
 * {@link AndroidBridge}.
 *
 * Entrada: teclas, eixos e toques chegam por {@link AndroidBridge#nextEvent}.
 * Qualquer tecla troca a cor de fundo; BUTTON_Y alterna o geometry shader.
 *
 * Encerramento: o laço roda até shouldQuit() ficar true.
 */
public final class Tela {

    /**
     * There are no instances; everything runs from the static main.
     */
    private Tela() {}

    /**
     * Rotates pos by ang radians about the origin, then scales each axis by escala. For example,
     * with ang = π/2 the vertex (0, 0.8) becomes (-0.8, 0) before scaling.
     */
    private static final String VS = """
            #version 320 es
            layout(location = 0) in vec2 pos;
            layout(location = 1) in vec3 cor;
            uniform float ang;
            uniform vec2 escala;
            out vec3 vcor;
            void main() {
              float c = cos(ang), s = sin(ang);
              vec2 p = vec2(c * pos.x - s * pos.y, s * pos.x + c * pos.y);
              gl_Position = vec4(p * escala, 0.0, 1.0);
              vcor = cor;
            }
            """;

    // geometry shader de passagem: repete os 3 vértices do triângulo
    private static final String GS = """
            #version 320 es
            layout(triangles) in;
            layout(triangle_strip, max_vertices = 3) out;
            in vec3 vcor[];
            out vec3 gcor;
            void main() {
              for(int i = 0; i < 3; i++) {
                gl_Position = gl_in[i].gl_Position;
                gcor = vcor[i];
                EmitVertex();
              }
              EndPrimitive();
            }
            """;

    /**
     * Reads vcor directly from the vertex stage, so it is only paired with VS when no geometry
     * stage sits between them.
     */
    private static final String FS_DIRETO = """
            #version 320 es
            precision mediump float;
            in vec3 vcor;
            out vec4 frag;
            void main() { frag = vec4(vcor, 1.0); }
            """;

    /**
     * Reads gcor, which only the geometry stage writes, so it only links in the program that
     * includes GS.
     */
    private static final String FS_GS = """
            #version 320 es
            precision mediump float;
            in vec3 gcor;
            out vec4 frag;
            void main() { frag = vec4(gcor, 1.0); }
            """;

    // cores de fundo, trocadas a cada tecla pressionada
    private static final float[][] CORES = {
        {0.08f, 0.08f, 0.12f}, {0.45f, 0.05f, 0.05f}, {0.05f, 0.35f, 0.10f},
        {0.05f, 0.15f, 0.45f}, {0.40f, 0.30f, 0.02f}, {0.30f, 0.05f, 0.35f},
    };

    // KeyEvent.KEYCODE_* do Android.
    private static final Map<Integer, String> TECLAS = Map.ofEntries(
        Map.entry(4, "BACK"), Map.entry(19, "DPAD_UP"), Map.entry(20, "DPAD_DOWN"),
        Map.entry(21, "DPAD_LEFT"), Map.entry(22, "DPAD_RIGHT"), Map.entry(23, "DPAD_CENTER"),
        Map.entry(96, "BUTTON_A"), Map.entry(97, "BUTTON_B"), Map.entry(99, "BUTTON_X"),
        Map.entry(100, "BUTTON_Y"), Map.entry(102, "BUTTON_L1"), Map.entry(103, "BUTTON_R1"),
        Map.entry(104, "BUTTON_L2"), Map.entry(105, "BUTTON_R2"), Map.entry(106, "BUTTON_THUMBL"),
        Map.entry(107, "BUTTON_THUMBR"), Map.entry(108, "BUTTON_START"), Map.entry(109, "BUTTON_SELECT"),
        Map.entry(110, "BUTTON_MODE"), Map.entry(24, "VOLUME_UP"), Map.entry(25, "VOLUME_DOWN"));

    // MotionEvent.AXIS_* do Android: 0=X, 1=Y, 11=Z, 14=RZ, 15/16=hat, 17/18=gatilhos
    private static final Map<Integer, String> EIXOS = Map.of(
        0, "X", 1, "Y", 11, "Z", 14, "RZ", 15, "HAT_X", 16, "HAT_Y",
        17, "LTRIGGER", 18, "RTRIGGER", 22, "GAS", 23, "BRAKE");

    /**
     * The calls run in a fixed order: context, capabilities, programs, vertex data, then the loop,
     * and finally the context is destroyed.
     */
    public static void main(String[] args) {
        System.out.println("== M2: Tela (LWJGL + GLES 3.2 na HotSpot) ==");

        // If context creation fails, the method returns before any GL call, because none would
        // have a current context.
        if (!AndroidBridge.createContext()) {
            System.out.println("[FALHOU] não consegui criar o contexto EGL/GLES 3.2 (ver logcat tag scponte)");
            return;
        }
        System.out.println("[OK]     contexto EGL criado, " + AndroidBridge.width() + "x" + AndroidBridge.height());

        // LWJGL needs a current context before it can load capabilities, so this must follow
        // createContext.
        GLESCapabilities caps = GLES.createCapabilities();
        System.out.println("  GL_VENDOR    " + GLES20.glGetString(GLES20.GL_VENDOR));
        System.out.println("  GL_RENDERER  " + GLES20.glGetString(GLES20.GL_RENDERER));
        System.out.println("  GL_VERSION   " + GLES20.glGetString(GLES20.GL_VERSION));
        System.out.println("  GLSL         " + GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION));
        System.out.println("  GLES32       " + caps.GLES32);
        System.out.println("  extensões    " + contarExtensoes()
            + " (EXT_geometry_shader=" + caps.GL_EXT_geometry_shader
            + ", EXT_clip_cull_distance=" + caps.GL_EXT_clip_cull_distance + ")");

        // programa returns 0 on failure. The direct program is required, while the geometry-shader
        // program is optional.
        int progDireto = programa("direto", VS, null, FS_DIRETO);
        int progGs = programa("geometry shader", VS, GS, FS_GS);
        System.out.println(progDireto != 0 ? "[OK]     shaders 320 es compilados" : "[FALHOU] shaders 320 es");
        System.out.println(progGs != 0
            ? "[OK]     geometry shader compilado e ligado (o jogo usa em tmd.gsh)"
            : "[FALHOU] geometry shader");
        // Only a missing direct program aborts the run. A failed geometry program just keeps the
        // toggle off.
        if (progDireto == 0) {
            AndroidBridge.destroyContext();
            return;
        }
        // Leaves its vertex array bound, and glDrawArrays in the loop depends on that binding.
        criarTriangulo();

        System.out.println("Controles: qualquer botão troca a cor; Y liga/desliga o geometry shader."
            + " Saia pelo botão Voltar/Home do sistema.");

        // The geometry path starts enabled only when its program linked.
        boolean usarGs = progGs != 0;
        int cor = 0;
        // ints and floats are reused as output slots by nextEvent. ultimoEixo keeps the last
        // printed value for each masked axis index.
        int[] ints = new int[2];
        float[] floats = new float[2];
        float[] ultimoEixo = new float[64];
        long ultimoFps = System.nanoTime();
        int quadros = 0;
        long inicio = System.nanoTime();

        while (!AndroidBridge.shouldQuit()) {
            // tipos de evento: 0 = nenhum, 1 = tecla, 2 = eixo, 3 = toque
            for (int tipo; (tipo = AndroidBridge.nextEvent(ints, floats)) != 0; ) {
                switch (tipo) {
                    case 1 -> {
                        // ação 0 = KeyEvent.ACTION_DOWN
                        boolean desceu = ints[1] == 0;
                        System.out.printf("tecla %s (%d) %s%n",
                            TECLAS.getOrDefault(ints[0], "?"), ints[0], desceu ? "desceu" : "subiu");
                        if (desceu) {
                            // Every key-down advances the background colour and wraps after the
                            // sixth, so 5 becomes 0.
                            cor = (cor + 1) % CORES.length;
                            // The toggle is gated on progGs so that prog can never become 0 in the
                            // draw step.
                            if (ints[0] == 100 /* BUTTON_Y */ && progGs != 0) {
                                usarGs = !usarGs;
                                System.out.println("geometry shader " + (usarGs ? "LIGADO" : "DESLIGADO"));
                            }
                        }
                    }
                    case 2 -> {
                        // Axis codes 0 to 63 keep their value. Larger codes wrap, so 70 lands in
                        // slot 6.
                        int eixo = ints[0] & 63; // índice limitado ao tamanho de ultimoEixo
                        // Logs only on a change of at least 0.25, or on a return to exactly zero.
                        // For example, going from 0.1 to 0.3 is silent, while going from 0.1 to 0
                        // is printed.
                        if (Math.abs(floats[0] - ultimoEixo[eixo]) >= 0.25f || (floats[0] == 0 && ultimoEixo[eixo] != 0)) {
                            ultimoEixo[eixo] = floats[0];
                            System.out.printf("eixo %s (%d) = %.2f%n", EIXOS.getOrDefault(ints[0], "?"), ints[0], floats[0]);
                        }
                    }
                    // For touches, ints[0] is the action and floats holds x and y in pixels.
                    case 3 ->
                        System.out.printf("toque ação=%d em (%.0f, %.0f)%n", ints[0], floats[0], floats[1]);
                }
            }

            // The surface is released and recreated while the context and programs stay alive. If
            // recreation fails, the loop ends and the context is destroyed below.
            if (AndroidBridge.surfaceLost()) {
                System.out.println("Surface perdida (app em segundo plano): pausando");
                AndroidBridge.releaseSurface();
                if (!AndroidBridge.recreateSurface()) {
                    break;
                }
                System.out.println("Surface recriada: " + AndroidBridge.width() + "x" + AndroidBridge.height()
                    + " (contexto e shaders preservados)");
                // Resetting the counters keeps the paused time out of the next FPS figure.
                ultimoFps = System.nanoTime();
                quadros = 0;
            }

            // Clamping to 1 avoids dividing by zero in the escala calculation if a dimension reads
            // 0.
            int w = Math.max(1, AndroidBridge.width()), h = Math.max(1, AndroidBridge.height());
            glViewport(0, 0, w, h);
            float[] c = CORES[cor];
            glClearColor(c[0], c[1], c[2], 1f);
            glClear(GL_COLOR_BUFFER_BIT);
            int prog = usarGs ? progGs : progDireto;
            glUseProgram(prog);
            // The angle is the seconds elapsed since start, so the triangle turns one radian per
            // second.
            glUniform1f(glGetUniformLocation(prog, "ang"), (System.nanoTime() - inicio) / 1e9f);
            // Shrinking x by h/w keeps the triangle's proportions. For 1920x1080, x is scaled by
            // 0.8·1080/1920 = 0.45, while y stays at 0.8.
            glUniform2f(glGetUniformLocation(prog, "escala"), 0.8f * h / w, 0.8f);
            glDrawArrays(GL_TRIANGLES, 0, 3);
            AndroidBridge.swapBuffers();

            quadros++;
            long agora = System.nanoTime();
            // Reports every two seconds as frames·1e9/elapsed nanoseconds. For example, 120 frames
            // in 2.0 s gives 60.0.
            if (agora - ultimoFps >= 2_000_000_000L) {
                System.out.printf("FPS: %.1f (%dx%d, geometry shader %s)%n",
                    quadros * 1e9 / (agora - ultimoFps), w, h, usarGs ? "on" : "off");
                ultimoFps = agora;
                quadros = 0;
            }
        }

        // Reached either when shouldQuit turns true or when surface recreation fails.
        AndroidBridge.destroyContext();
        System.out.println("== M2 encerrado ==");
    }

    private static int contarExtensoes() {
        // GL_NUM_EXTENSIONS (GLES 3.0); se vier 0, conta a lista de GL_EXTENSIONS
        int[] contagem = new int[1];
        glGetIntegerv(GL_NUM_EXTENSIONS, contagem);
        // Falls back to counting the space-separated names in the GL_EXTENSIONS string.
        if (contagem[0] == 0 && GLES20.glGetString(GL_EXTENSIONS) != null) {
            return GLES20.glGetString(GL_EXTENSIONS).split(" ").length;
        }
        return contagem[0];
    }

    /**
     * Each vertex stores 5 floats (x, y, r, g, b), giving a stride of 20 bytes.
     */
    private static void criarTriangulo() {
        int vao = glGenVertexArrays();
        glBindVertexArray(vao);
        int vbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // The stack buffer is freed when the try block ends. glBufferData has already copied the
        // data into the GPU buffer by then.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer dados = stack.floats(
                // pos.xy      cor.rgb
                0f, 0.8f, 1f, 0.2f, 0.2f,
                -0.7f, -0.5f, 0.2f, 1f, 0.2f,
                0.7f, -0.5f, 0.2f, 0.4f, 1f);
            glBufferData(GL_ARRAY_BUFFER, dados, GL_STATIC_DRAW);
        }
        // Location 0 matches layout(location = 0) pos in VS and reads 2 floats starting at byte 0.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 5 * Float.BYTES, 0L);
        glEnableVertexAttribArray(0);
        // Location 1 is the colour, starting 2 floats (8 bytes) into each vertex.
        glVertexAttribPointer(1, 3, GL_FLOAT, false, 5 * Float.BYTES, 2L * Float.BYTES);
        glEnableVertexAttribArray(1);
    }

    /**
     * Returns the shader id, or 0 after printing the info log and deleting the failed shader.
     */
    private static int shader(String nome, int tipo, String fonte) {
        int shaderId = glCreateShader(tipo);
        glShaderSource(shaderId, fonte);
        glCompileShader(shaderId);
        if (glGetShaderi(shaderId, GL_COMPILE_STATUS) == 0) {
            System.out.println("  erro ao compilar shader (" + nome + "): " + glGetShaderInfoLog(shaderId));
            glDeleteShader(shaderId);
            return 0;
        }
        return shaderId;
    }

    /**
     * A null gs builds a two-stage program. Otherwise the geometry stage is compiled with the
     * EXT_geometry_shader type.
     */
    private static int programa(String nome, String vs, String gs, String fs) {
        int v = shader(nome + "/vertex", GL_VERTEX_SHADER, vs);
        int g = gs != null ? shader(nome + "/geometry", GL_GEOMETRY_SHADER_EXT, gs) : 0;
        int f = shader(nome + "/fragment", GL_FRAGMENT_SHADER, fs);
        // Fails if a required stage failed, or if a requested geometry stage failed to compile.
        if (v == 0 || f == 0 || (gs != null && g == 0)) {
            // Os estágios que compilaram são descartados (glDeleteShader ignora 0).
            glDeleteShader(v);
            glDeleteShader(g);
            glDeleteShader(f);
            return 0;
        }
        int prog = glCreateProgram();
        glAttachShader(prog, v);
        // When gs is null, g is 0, so nothing is attached for that stage.
        if (g != 0) {
            glAttachShader(prog, g);
        }
        glAttachShader(prog, f);
        glLinkProgram(prog);
        // On link failure the program and all three stages are deleted, and 0 tells the caller the
        // program is unusable.
        if (glGetProgrami(prog, GL_LINK_STATUS) == 0) {
            System.out.println("  erro ao ligar programa (" + nome + "): " + glGetProgramInfoLog(prog));
            glDeleteProgram(prog);
            glDeleteShader(v);
            glDeleteShader(g);
            glDeleteShader(f);
            return 0;
        }
        return prog;
    }
}
