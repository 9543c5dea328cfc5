// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.EntityState: what the current animation allows (action, hurt, level).
package yesman.epicfight.api.animation.types;

public class EntityState {
    public static final EntityState DEFAULT = new EntityState(false, false, false, 0);
    private final boolean inaction, hurt, knockDown;
    private final int level;

    public EntityState(boolean inaction, boolean hurt, boolean knockDown, int level) {
        this.inaction = inaction; this.hurt = hurt; this.knockDown = knockDown; this.level = level;
    }

    public boolean inaction() { return inaction; }
    public boolean hurt() { return hurt; }
    public boolean knockDown() { return knockDown; }
    /** Attacks: 1 winding up, 2 from pre-delay to contact, 3 from contact to recovery, 0 after; other actions 1; 0 outside actions. */
    public int getLevel() { return level; }
}
