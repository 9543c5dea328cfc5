// Stand-in for Epic Fight's yesman.epicfight.api.client.model.MeshPart: a group of mesh vertices that is drawn or skipped as a whole.
package yesman.epicfight.api.client.model;

import java.util.ArrayList;
import java.util.List;

public class MeshPart {
    private final List<VertexBuilder> vertices = new ArrayList<>();

    private boolean hidden;

    /** Whether drawing skips this part (asked per part on every draw). */
    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public List<VertexBuilder> getVertices() { return vertices; }
}
