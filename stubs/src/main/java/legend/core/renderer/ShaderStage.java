package legend.core.renderer;

/** Stand-in for the game's shader stages. */
public enum ShaderStage {
  VERTEX,
  GEOMETRY,
  FRAGMENT,
}
