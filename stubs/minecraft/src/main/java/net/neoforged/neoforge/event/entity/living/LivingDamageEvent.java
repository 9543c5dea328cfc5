// Stand-in for NeoForge's LivingDamageEvent: damage about to be applied to a living entity (only Pre).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;

    protected LivingDamageEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }

    public static class Pre extends LivingDamageEvent {
        private final DamageSource source;
        private final float damage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity);
            this.source = source;
            this.damage = damage;
        }

        public DamageSource getSource() { return source; }

        /**
         * This stub has no setNewDamage, so listeners cannot change the damage as NeoForge's Pre
         * allows.
         */
        public float getNewDamage() { return damage; }
    }
}
