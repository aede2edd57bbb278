// Stand-in for the game's copy.vsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
layout(location = 0) in vec2 inPos;
layout(location = 1) in vec2 inUv;
out vec2 vertUv;
void main() {
  vertUv = inUv;
  gl_Position = vec4(inPos, 0.0, 1.0);
}
