/*
 * Reads passenger position, heading and eye position from optional Create and Sable classes
 * through reflection, so neither mod has to be loaded. `initialize` resolves the classes and
 * methods once. Each query then uses them or returns a caller-supplied fallback. A reflective
 * failure during a query nulls `contraption` or `helper`, which turns that adapter off for the
 * rest of the run.
 */
package com.example.examplemod.compat;

import com.example.examplemod.ExampleMod;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/** Reads Create and Sable vehicle data reflectively so that neither mod is required. */
public final class VehicleCompatibility {
    private static boolean checked;
    private static Class<?> contraption;
    private static Method passengerPosition;
    private static Method rotation;
    private static Method tracking;
    private static Method interpolatedEye;
    private static Object helper;

    private static void initialize() {
        if (checked) return;
        // Set first, so the lookup runs only once even if it fails partway.
        checked = true;
        ClassLoader loader = VehicleCompatibility.class.getClassLoader();
        if (ModList.get().isLoaded("create")) {
            try {
                contraption = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity", false, loader);
                passengerPosition = contraption.getMethod("getPassengerPosition", Entity.class, float.class);
                rotation = contraption.getMethod("applyRotation", Vec3.class, float.class);
            } catch (ReflectiveOperationException | LinkageError error) {
                // Clearing `contraption` is enough to disable Create support, because every Create
                // query checks it first.
                contraption = null;
                ExampleMod.LOGGER.warn("Create seat interpolation adapter unavailable; using entity interpolation", error);
            }
        }
        if (ModList.get().isLoaded("sable")) {
            try {
                helper = Class.forName("dev.ryanhcode.sable.Sable", false, loader).getField("HELPER").get(null);
                tracking = helper.getClass().getMethod("getTrackingOrVehicleSubLevel", Entity.class);
                interpolatedEye = helper.getClass().getMethod("getEyePositionInterpolated", Entity.class, float.class);
            } catch (ReflectiveOperationException | LinkageError error) {
                helper = null;
                ExampleMod.LOGGER.warn("Sable platform detection unavailable; Camera setters still retain Sable's own hooks", error);
            }
        }
    }

    public static Vec3 feet(Entity entity, float partial, Vec3 fallback) {
        initialize();
        // `isInstance(null)` is false, so an entity without a vehicle gets the fallback.
        if (contraption == null || !contraption.isInstance(entity.getVehicle())) return fallback;
        try {
            Object position = passengerPosition.invoke(entity.getVehicle(), entity, partial);
            // Results that are not a Vec3, or that have a NaN or infinite component, fall through
            // to the fallback.
            if (position instanceof Vec3 v && Double.isFinite(v.lengthSqr())) return v;
        } catch (ReflectiveOperationException | RuntimeException error) {
            // After one failure, Create lookups stay off for the session.
            contraption = null;
            ExampleMod.LOGGER.warn("Create seat interpolation failed; using entity position", error);
        }
        return fallback;
    }

    public static boolean onSable(Entity entity) {
        initialize();
        if (helper == null) return false;
        // Any non-null tracking or vehicle sub-level means the entity counts as on a Sable
        // platform.
        try { return tracking.invoke(helper, entity) != null; }
        catch (ReflectiveOperationException | RuntimeException error) {
            helper = null;
            ExampleMod.LOGGER.warn("Sable platform query failed", error);
            return false;
        }
    }

    /** Returns the mounted vehicle's heading, falling back to the entity's own yaw when dismounted. */
    public static float yaw(Entity entity, float partial) {
        initialize();
        Entity vehicle = entity.getVehicle();
        if (contraption != null && contraption.isInstance(vehicle)) {
            try {
                // The contraption's local +Z axis is rotated into world space to find which way
                // the vehicle faces.
                Vec3 forward = (Vec3) rotation.invoke(vehicle, new Vec3(0.0D, 0.0D, 1.0D), partial);
                // A forward vector that is almost vertical has no usable heading, so the code
                // falls back to the vehicle yaw. Example: forward (0,0,1) gives atan2(0,1) = 0°,
                // and forward (1,0,0) gives atan2(-1,0) = -90°.
                if (forward.x * forward.x + forward.z * forward.z > 1.0E-6D)
                    return (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
            } catch (ReflectiveOperationException | RuntimeException error) {
                contraption = null;
                ExampleMod.LOGGER.warn("Create vehicle heading unavailable", error);
            }
        }
        // Used when Create is unavailable, the vehicle is not a contraption, or the rotation gave
        // no result.
        return vehicle == null ? entity.getYRot() : vehicle.getYRot();
    }

    public static Vec3 sableEye(Entity entity, float partial, Vec3 fallback) {
        // `onSable` also runs `initialize` and returns false when `helper` is null, so
        // `interpolatedEye` is resolved before use.
        if (!onSable(entity)) return fallback;
        try { return (Vec3) interpolatedEye.invoke(helper, entity, partial); }
        catch (ReflectiveOperationException | RuntimeException error) {
            // As with Create, one failure turns off every Sable query, including `onSable`.
            helper = null;
            ExampleMod.LOGGER.warn("Sable eye interpolation failed", error);
            return fallback;
        }
    }

    private VehicleCompatibility() {
    }
}
