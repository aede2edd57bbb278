// Stand-in for the game's post.vsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
out vec2 vertUv;
void main() {
  vec2 canto = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
  vertUv = canto;
  gl_Position = vec4(canto * 2.0 - 1.0, 0.0, 1.0);
}
