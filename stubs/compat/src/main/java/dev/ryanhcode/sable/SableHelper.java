// Stand-in for Sable's helper (dev.ryanhcode.sable.Sable.HELPER's class): which moving sub-level (platform) an entity is on.
package dev.ryanhcode.sable;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class SableHelper {
    private final Map<Entity, Object> subLevels = new WeakHashMap<>();

    /** Stand-in control: puts the entity on a sub-level (any object), or takes it off with null. */
    public void setSubLevel(Entity entity, Object subLevel) {
        if (subLevel == null) subLevels.remove(entity);
        else subLevels.put(entity, subLevel);
    }

    /** The sub-level the entity stands on, or else the one its vehicle is on; null when none. */
    public Object getTrackingOrVehicleSubLevel(Entity entity) {
        Object own = subLevels.get(entity);
        return own != null || entity.getVehicle() == null ? own : subLevels.get(entity.getVehicle());
    }

    /** The entity's eye at the partial tick, where its sub-level shows it: a Vec3 sub-level is a platform that far from the entity's own coordinates (the stand-in's platforms do not turn). */
    public Vec3 getEyePositionInterpolated(Entity entity, float partialTicks) {
        Vec3 eye = entity.getEyePosition(partialTicks);
        return getTrackingOrVehicleSubLevel(entity) instanceof Vec3 offset ? eye.add(offset) : eye;
    }
}
