// Stand-in for Minecraft's NarratableEntry: marks widgets the narrator may read (no narration here).
package net.minecraft.client.gui.narration;

/**
 * Empty here; the game's entry supplies narration and its priority.
 */
public interface NarratableEntry {}
