// Stand-in for the game's screen.fsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
in vec2 vertUv;
uniform sampler2D screen;
uniform float brightness;
out vec4 outColour;
void main() {
  outColour = vec4(texture(screen, vertUv).rgb * brightness, 1.0);
}
