// Stand-in for Epic Fight's yesman.epicfight.api.animation.LivingMotion: a key for what an entity is doing (idle, walking...).
package yesman.epicfight.api.animation;

public interface LivingMotion {
}
