// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a registered kind of entity.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");

    private EntityType() {}

    /** Registers a new type under {@code id} ("namespace:path", or a path in "minecraft"). */
    public static <T extends Entity> EntityType<T> register(String id) {
        int colon = id.indexOf(':');
        ResourceLocation key = colon < 0 ? ResourceLocation.fromNamespaceAndPath("minecraft", id)
                : ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, new EntityType<T>());
    }

    /**
     * Gives "entity.minecraft:player", with a colon; the game gives "entity.minecraft.player".
     */
    @Override public String toString() { return "entity." + BuiltInRegistries.ENTITY_TYPE.getKey(this); }
}
