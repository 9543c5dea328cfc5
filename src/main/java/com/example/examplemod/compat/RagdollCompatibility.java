/*
 * Reports whether a player is currently held by a Sable Ragdolls ragdoll, judged from the entity
 * the player is riding. The seat class is looked up once, on the first call. Vehicles are then
 * matched by class, or otherwise by their registry ID through RagdollOwnership.
 */
package com.example.examplemod.compat;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.RagdollOwnership;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

/** Applies the Sable Ragdolls ownership guard only when that optional mod is present. */
public final class RagdollCompatibility {
    public static final String MOD_ID = "sable_player_ragdoll";
    public static final String SEAT = "dev.leo.sableplayerragdoll.entity.RagdollSeatEntity";
    private static boolean checked;
    private static Class<?> seat;

    public static boolean ownsPlayer(Entity player) {
        // `checked` is set before the lookup, so a failed lookup is not retried and `seat` stays
        // null.
        if (!checked) {
            checked = true;
            if (ModList.get().isLoaded(MOD_ID)) {
                try {
                    // Loading with initialize=false finds the class without running its static
                    // initializers.
                    seat = Class.forName(SEAT, false, RagdollCompatibility.class.getClassLoader());
                    ExampleMod.LOGGER.info("Sable Ragdolls client ownership guard enabled (ragdoll seat lifecycle)");
                } catch (ClassNotFoundException | LinkageError error) {
                    ExampleMod.LOGGER.warn("Sable Ragdolls seat class unavailable; ownership requires its exact registered seat entity ID", error);
                }
            }
        }
        Entity vehicle = player == null ? null : player.getVehicle();
        if (vehicle == null) return false;
        if (seat != null && seat.isInstance(vehicle)) return true;
        // This ID-based check runs when the seat class is unavailable or does not match the
        // vehicle.
        return RagdollOwnership.active(vehicle, null, BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).toString());
    }

    private RagdollCompatibility() {
    }
}
