#version 330 core
in vec2 vertUv;
uniform sampler2D screen;
uniform float brightness;
out vec4 outColour;
void main() {
  outColour = vec4(texture(screen, vertUv).rgb * brightness, 1.0);
}
