// Stand-in for Epic Fight's yesman.epicfight.registry.EpicFightRegistries: the skill registry, with a roll, a guard and one addon skill.
package yesman.epicfight.registry;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.guard.GuardSkill;

public class EpicFightRegistries {
    public static final Registry<Skill> SKILL = new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("epicfight", "skill")));

    static {
        for (Skill skill : new Skill[] {new Skill("epicfight:roll", "Roll", "epicfight:roll"),
                new GuardSkill("epicfight:guard", "Guard", "epicfight:guard"),
                new Skill("efn:spin_dodge", "Spin Dodge", "efn:spin_dodge")}) {
            Registry.register(SKILL, skill.getRegistryName(), skill);
        }
    }
}
