// Stand-in for the game's standard.fsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
in vec2 vertUv;
in vec4 vertColour;
uniform sampler2D tex;
uniform sampler2D palette;
uniform float alpha;
out vec4 outColour;
void main() {
  vec4 indice = texture(tex, vertUv);
  outColour = texture(palette, vec2(indice.r, 0.5)) * vertColour;
  outColour.a *= alpha;
  if(outColour.a == 0.0) discard;
}
