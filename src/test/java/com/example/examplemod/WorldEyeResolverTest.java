package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class WorldEyeResolverTest {
    /** The stand-in game's projection: 70 degrees, near 0.05. */
    private static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), 854F / 480F, 0.05F, 256F);
    // Far from the player, so other tests sharing the booted game see no block here.
    private static final Vec3 ANCHOR = new Vec3(1000.5, 100.5, 1000.5);

    @Test
    void stopsShortOfASolidBlockAndKeepsTheDesiredEyeInOpenAir() {
        GameTestSupport.game();
        var level = Minecraft.getInstance().level;
        BlockPos wall = new BlockPos(1001, 100, 1000);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        try {
            Vec3 open = new Vec3(1000.5, 100.5, 1000.8);
            assertSame(open, WorldEyeResolver.resolve(ANCHOR, open, PROJECTION));
            Vec3 resolved = WorldEyeResolver.resolve(ANCHOR, new Vec3(1001.5, 100.5, 1000.5), PROJECTION);
            // The near plane's corner distance (~0.087) is kept between the eye and the wall.
            assertEquals(1001 - WorldEyeResolver.nearRadius(PROJECTION), resolved.x, 1e-3);
            assertEquals(100.5, resolved.y, 1e-9);
        } finally {
            level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
        }
    }
}
