// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: a reload listener called with the resource manager.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
