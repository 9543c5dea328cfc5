// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health, a head and a body that turn.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private float health = 20;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, health); }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    public boolean isUsingItem() { return false; }
    public boolean isSleeping() { return false; }
    public float getScale() { return 1F; }
}
