// Stand-in for Epic Fight's yesman.epicfight.api.animation.LivingMotions: the built-in living motions.
package yesman.epicfight.api.animation;

public enum LivingMotions implements LivingMotion {
    IDLE, KNEEL, WALK, RUN, SNEAK, LANDING_RECOVERY, EAT, DRINK, AIM, SHOT, RELOAD, DIGGING, BLOCK, BLOCK_SHIELD, NONE
}
