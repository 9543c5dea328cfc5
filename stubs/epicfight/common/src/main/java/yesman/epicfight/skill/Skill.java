// Stand-in for Epic Fight's yesman.epicfight.skill.Skill: a registered skill that plays its animation when cast.
package yesman.epicfight.skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class Skill {
    private final ResourceLocation registryName;
    private final Component displayName;
    protected final AnimationManager.AnimationAccessor<? extends DynamicAnimation> animation;

    /** id "namespace:path"; animation by AnimationManager name, or null for a skill that picks its animation when cast. */
    public Skill(String id, String displayName, String animation) {
        int colon = id.indexOf(':');
        this.registryName = ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
        this.displayName = Component.literal(displayName);
        this.animation = animation == null ? null : AnimationManager.byId(animation);
    }

    public Component getDisplayName() { return displayName; }
    public ResourceLocation getRegistryName() { return registryName; }

    /** Castable only in battle mode. */
    public boolean canExecute(PlayerPatch caster) { return caster.isEpicFightMode(); }

    public void cast(PlayerPatch caster) { caster.getAnimator().playAnimation(animation, 0.05F); }
}
