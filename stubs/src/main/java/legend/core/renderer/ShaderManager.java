package legend.core.renderer;

import legend.core.memory.types.IntRef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's shader manager: only transpileShader, which turns the game's desktop
 * GLSL (330 core and up) into GLSL ES 3.20 for the GLES 3.2 context on Android.
 */
public final class ShaderManager {
  private ShaderManager() {
  }

  private static final Pattern VERSAO = Pattern.compile("^\\s*#version\\s+\\d+(\\s+\\w+)?\\s*$", Pattern.MULTILINE);
  // a sampler uniform with no binding of its own
  private static final Pattern AMOSTRADOR = Pattern.compile("(?m)^(\\s*)uniform\\s+(\\w*sampler\\w+)\\s+(\\w+)\\s*;");

  private static final String PRECISAO = """
    precision highp float;
    precision highp int;
    precision highp sampler2D;
    precision highp usampler2D;
    precision highp sampler2DArray;
    """;

  /**
   * Swaps the version line for "#version 320 es", enables EXT_clip_cull_distance where
   * gl_ClipDistance is used, adds default precisions (the fragment stage has none for float),
   * turns the desktop-only calls and qualifiers into their ES form, and gives each sampler the next
   * texture unit from uniformIndex, which the stages of one program share, so units don't collide.
   */
  public static String transpileShader(final String source, final ShaderStage stage, final IntRef uniformIndex) {
    final Matcher versao = VERSAO.matcher(source);
    if(!versao.find()) {
      throw new IllegalArgumentException(stage + " shader has no #version line");
    }

    String corpo = source.substring(versao.end());
    corpo = corpo
      .replaceAll("\\btexture2D\\s*\\(", "texture(")
      .replaceAll("\\bnoperspective\\s+", "");

    final StringBuilder out = new StringBuilder("#version 320 es\n");
    if(corpo.contains("gl_ClipDistance")) {
      out.append("#extension GL_EXT_clip_cull_distance : enable\n");
    }
    out.append(PRECISAO);
    final Matcher amostrador = AMOSTRADOR.matcher(corpo);
    while(amostrador.find()) {
      amostrador.appendReplacement(out, amostrador.group(1) + "layout(binding = " + uniformIndex.incr() + ") uniform " + amostrador.group(2) + ' ' + amostrador.group(3) + ';');
    }
    amostrador.appendTail(out);
    return out.toString();
  }
}
