// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a kind of block with one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    Block(boolean solid, boolean air) { defaultState = new BlockState(this, solid, air); }

    public BlockState defaultBlockState() { return defaultState; }
}
