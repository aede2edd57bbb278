// Stand-in for the game's battle_tmd.vsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
layout(location = 0) in vec3 inPos;
layout(location = 1) in vec3 inNorm;
layout(location = 2) in vec2 inUv;
layout(location = 3) in vec4 inColour;
layout(std140) uniform transforms {
  mat4 camera;
  mat4 projection;
};
uniform mat4 model;
uniform float flash;
out vec2 vsUv;
out vec4 vsColour;
void main() {
  vsColour = mix(inColour, vec4(1.0), flash) * vec4(vec3(0.5 + 0.5 * inNorm.y), 1.0);
  vsUv = inUv;
  gl_Position = projection * camera * model * vec4(inPos, 1.0);
}
