// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks the stand-in world uses.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block(false, true);
    public static final Block STONE = new Block(true, false);
}
