// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.MovementAnimation: a locomotion cycle (walking, running).
package yesman.epicfight.api.animation.types;

import com.google.gson.JsonObject;
import yesman.epicfight.api.animation.AnimationClip;

public class MovementAnimation extends StaticAnimation {
    public MovementAnimation(JsonObject json, AnimationClip clip) { super(json, clip); }
}
