// Stand-in for Epic Fight's yesman.epicfight.registry.EpicFightRegistries: the skill registry, with a roll, a guard, a Nightfall dodge and one other addon's skill.
package yesman.epicfight.registry;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class EpicFightRegistries {
    public static final Registry<Skill> SKILL = new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("epicfight", "skill")));

    static {
        // Four fixed skills, registered at class load, not through registration events.
        for (Skill skill : new Skill[] {new Skill("epicfight:roll", "Roll", "epicfight:roll"),
                new GuardSkill("epicfight:guard", "Guard", "epicfight:guard"),
                new Skill("efn:spin_dodge", "Spin Dodge", "efn:spin_dodge"),
                // An addon skill that picks its animation when cast and holds none, so only its cast tells it plays.
                new Skill("wom:war_cry", "War Cry", null) {
                    @Override public void cast(PlayerPatch caster) { caster.getAnimator().playAnimation(AnimationManager.byId("wom:war_cry"), 0.05F); }
                }}) {
            Registry.register(SKILL, skill.getRegistryName(), skill);
        }
    }
}
