// Stand-in for Epic Fight's yesman.epicfight.api.client.model.VertexBuilder: one vertex of a mesh part, by index into the mesh's arrays.
package yesman.epicfight.api.client.model;

public class VertexBuilder {
    public int position;

    public VertexBuilder(int position) { this.position = position; }
}
