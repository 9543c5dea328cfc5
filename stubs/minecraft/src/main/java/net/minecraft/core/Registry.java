// Stand-in for Minecraft's net.minecraft.core.Registry: ids mapped to values.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    /** Null when the value is not registered. */
    ResourceLocation getKey(T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
