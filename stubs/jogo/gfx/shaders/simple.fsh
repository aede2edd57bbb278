// Stand-in for the game's simple.fsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
in vec4 vertColour;
uniform vec4 recolour;
out vec4 outColour;
void main() {
  outColour = vertColour * recolour;
}
