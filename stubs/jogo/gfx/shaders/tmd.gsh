// Stand-in for the game's tmd.gsh (the game's files can't be had here), in its desktop GLSL.
#version 330 core
layout(triangles) in;
layout(triangle_strip, max_vertices = 3) out;
in vec2 vsUv[];
in vec4 vsColour[];
out vec2 vertUv;
noperspective out vec4 vertColour;
void main() {
  for(int i = 0; i < 3; i++) {
    gl_Position = gl_in[i].gl_Position;
    vertUv = vsUv[i];
    vertColour = vsColour[i];
    EmitVertex();
  }
  EndPrimitive();
}
