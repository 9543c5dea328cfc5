// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a writable registry in insertion order.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public T register(ResourceKey<T> id, T value) {
        if (entries.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() { return Collections.unmodifiableMap(entries).entrySet(); }

    @Override public ResourceLocation getKey(T value) {
        for (var e : entries.entrySet()) if (e.getValue() == value) return e.getKey().location();
        return null;
    }
}
