// Stand-in for the game's battle_tmd.fsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
in vec2 vertUv;
noperspective in vec4 vertColour;
uniform sampler2D tex;
uniform sampler2D tint;
out vec4 outColour;
void main() {
  outColour = texture(tex, vertUv) * texture(tint, vertUv) * vertColour;
}
