#version 330 core
in vec4 vertColour;
uniform vec4 recolour;
out vec4 outColour;
void main() {
  outColour = vertColour * recolour;
}
