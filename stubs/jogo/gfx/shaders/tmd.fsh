// Stand-in for the game's tmd.fsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
in vec2 vertUv;
noperspective in vec4 vertColour;
uniform sampler2D tex;
out vec4 outColour;
void main() {
  outColour = texture(tex, vertUv) * vertColour;
}
