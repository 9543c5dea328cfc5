// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.MainFrameAnimation: an action that owns the entity until it ends.
package yesman.epicfight.api.animation.types;

import com.google.gson.JsonObject;
import yesman.epicfight.api.animation.AnimationClip;

public class MainFrameAnimation extends StaticAnimation {
    private final String type;

    /** Type "hit" marks the entity hurt, "knockdown" knocked down, while it plays. */
    public MainFrameAnimation(JsonObject json, AnimationClip clip) {
        super(json, clip);
        type = json.get("type").getAsString();
    }

    @Override public boolean isMainFrameAnimation() { return true; }

    @Override public EntityState getState(float time) { return new EntityState(true, type.equals("hit"), type.equals("knockdown"), 1); }
}
