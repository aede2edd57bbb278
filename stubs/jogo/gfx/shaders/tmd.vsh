// Stand-in for the game's tmd.vsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
layout(location = 0) in vec3 inPos;
layout(location = 1) in vec3 inNorm;
layout(location = 2) in vec2 inUv;
layout(location = 3) in vec4 inColour;
layout(std140) uniform transforms {
  mat4 camera;
  mat4 projection;
};
layout(std140) uniform lighting {
  vec4 lightDirection;
  vec4 lightColour;
  vec4 ambient;
};
uniform mat4 model;
out vec2 vsUv;
out vec4 vsColour;
void main() {
  float luz = max(dot(normalize(mat3(model) * inNorm), -lightDirection.xyz), 0.0);
  vsColour = inColour * (ambient + lightColour * luz);
  vsUv = inUv;
  gl_Position = projection * camera * model * vec4(inPos, 1.0);
}
