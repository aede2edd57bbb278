// Stand-in for the game's copy.fsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
in vec2 vertUv;
uniform sampler2D tex;
out vec4 outColour;
void main() {
  outColour = texture2D(tex, vertUv);
}
