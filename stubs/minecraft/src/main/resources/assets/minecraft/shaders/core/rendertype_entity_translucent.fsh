// Stand-in for Minecraft's rendertype_entity_translucent fragment shader: the vertex colour times ColorModulator.
#version 150
in vec4 vertexColor;
uniform vec4 ColorModulator;
out vec4 fragColor;

void main() {
    fragColor = vertexColor * ColorModulator;
}
