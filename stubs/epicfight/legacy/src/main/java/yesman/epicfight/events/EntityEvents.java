// Stand-in for Epic Fight's yesman.epicfight.events.EntityEvents (legacy generation): Epic Fight's entity tick and damage event handlers.
package yesman.epicfight.events;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@EventBusSubscriber(modid = "epicfight")
public class EntityEvents {
    /** Epic Fight's pre-damage handler: the hurt entity's patch reacts to an Epic Fight source (stun). */
    @SubscribeEvent
    public static void epicfight$livingDamagePre(LivingDamageEvent.Pre event) {
        EpicFightCapabilities.getEntityPatch(event.getEntity(), LivingEntityPatch.class).onHurt(event.getSource());
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        LivingEntityPatch patch = EpicFightCapabilities.getEntityPatch(event.getEntity(), LivingEntityPatch.class);
        if (patch != null) patch.tick();
    }
}
