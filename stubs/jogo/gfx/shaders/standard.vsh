// Stand-in for the game's standard.vsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
layout(location = 0) in vec3 inPos;
layout(location = 1) in vec2 inUv;
layout(location = 2) in vec4 inColour;
layout(std140) uniform transforms {
  mat4 camera;
  mat4 projection;
};
uniform mat4 model;
uniform vec4 clipPlane;
out vec2 vertUv;
out vec4 vertColour;
void main() {
  vec4 world = model * vec4(inPos, 1.0);
  gl_ClipDistance[0] = dot(world, clipPlane);
  vertUv = inUv;
  vertColour = inColour;
  gl_Position = projection * camera * world;
}
