// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health, a head and a body that turn.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private float health = 20;
    private int arrowCount;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    /**
     * Floored at zero only; the game also caps it at maximum health.
     */
    public void setHealth(float health) { this.health = Math.max(0, health); }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    /** Takes damage: LivingDamageEvent.Pre (its new damage leaves the health), then LivingDeathEvent if that killed it. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) return false;
        // Skips armour and invulnerability time, which the game applies before this.
        setHealth(health - NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage());
        if (!isAlive()) NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
        return true;
    }
    /** Arrows stuck in the body (drawn by the stuck-in-body layer). */
    public int getArrowCount() { return arrowCount; }
    public void setArrowCount(int count) { arrowCount = Math.max(0, count); }
    /** What is held in a hand or worn in an armour slot; EMPTY when nothing. */
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public boolean isUsingItem() { return false; }
    public boolean isSleeping() { return false; }
    public float getScale() { return 1F; }
}
