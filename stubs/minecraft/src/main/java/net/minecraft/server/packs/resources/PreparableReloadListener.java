// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: a resource reload listener (type only).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {}
