// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.DodgeAnimation: an evasive main-frame action (rolls, steps).
package yesman.epicfight.api.animation.types;

import com.google.gson.JsonObject;
import yesman.epicfight.api.animation.AnimationClip;

public class DodgeAnimation extends MainFrameAnimation {
    public DodgeAnimation(JsonObject json, AnimationClip clip) { super(json, clip); }
}
