// Stand-in for Epic Fight's yesman.epicfight.api.event.impl.VanillaEntityEventHooks (camera-API generation): Epic Fight's entity tick and damage hooks.
package yesman.epicfight.api.event.impl;

import java.util.function.Consumer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@EventBusSubscriber(modid = "epicfight")
public class VanillaEntityEventHooks {
    /** Epic Fight's pre-damage calculation: the hurt entity's patch reacts to an Epic Fight source (stun). */
    public static void onCalculateDamagePre(LivingEntity entity, DamageSource source, float amount, Consumer<Float> modifiedAmount) {
        EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class).onHurt(source);
    }

    @SubscribeEvent
    public static void livingDamage(LivingDamageEvent.Pre event) {
        onCalculateDamagePre(event.getEntity(), event.getSource(), event.getNewDamage(), amount -> {});
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(event.getEntity(), LivingEntityPatch.class);
        if (patch != null) patch.tick();
    }
}
