// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block as placed in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;
    private final boolean solid, air;

    public BlockState(Block block, boolean solid, boolean air) { this.block = block; this.solid = solid; this.air = air; }

    public Block getBlock() { return block; }
    public boolean isSolid() { return solid; }
    public boolean isAir() { return air; }
}
