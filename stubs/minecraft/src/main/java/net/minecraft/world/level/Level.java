// Stand-in for Minecraft's net.minecraft.world.level.Level: a world of blocks with a game clock.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long gameTime;

    protected Level(boolean clientSide) { this.clientSide = clientSide; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos, state);
        // Setting air where nothing is stored returns true here; Minecraft returns false when the
        // state does not change.
        return old != state;
    }

    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public void tickTime() { gameTime++; }
}
