// Stand-in for the game's simple.vsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
layout(location = 0) in vec3 inPos;
layout(location = 1) in vec4 inColour;
layout(std140) uniform transforms {
  mat4 camera;
  mat4 projection;
};
uniform mat4 model;
out vec4 vertColour;
void main() {
  vertColour = inColour;
  gl_Position = projection * camera * model * vec4(inPos, 1.0);
}
