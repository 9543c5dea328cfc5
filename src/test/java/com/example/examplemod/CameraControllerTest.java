// Issue 5: the animated head camera joined to Camera.setup and the GameRenderer (projection, view bob).
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/**
 * Runs in the booted game; restore puts feet, look, settings and camera back after each test.
 */
class CameraControllerTest {
    @AfterEach
    void restore() {
        // No player means the game never booted, so there is nothing to restore.
        if (Minecraft.getInstance().player == null) return;
        // Epic Fight is only touched when loaded, so the run without it still gets through.
        if (ModList.get().isLoaded("epicfight")) EpicFight.reset();
        Config.EXTREME.set(true);
        Config.DISABLE_EXTRA_BOB.set(true);
        Config.TRANSITION.set(Config.TRANSITION.getDefault());
        place(0.5, 64, 0.5, 0, 0);
        GameTestSupport.game().tick();
        // Reset after the tick, so state that tick builds is dropped too.
        CameraController.reset();
    }

    @Test
    void setupHooksPlaceTheCameraInTheAnimatedHead() {
        // Boots or fetches the game before player() is read.
        GameTestSupport.game();
        EpicFight.battle(true);
        EpicFight.play("epicfight:attack");
        ticks(4);
        Camera camera = frame(1);
        EpicFightReflection.HeadSample head = EpicFightReflection.sampleHead(player(), 1);
        assertTrue(FirstPersonState.animatedCamera);
        // More than 10 degrees between look and view, so the view follows the head rather than the
        // look.
        assertTrue(Math.abs(TurnMath.difference(player().getYRot(), camera.getYRot())) > 10, "the head's swing turns the view");
        // The animated eye (the smoothed head eye, its lag bounded to 0.045) and the 0.157 height offset above it.
        Vec3 eye = player().position().add(new Vec3(head.eye())).add(new Vec3(0, Config.HEIGHT_OFFSET.get(), 0));
        // The 0.05 tolerance covers the 0.045 bound on the smoothed eye's lag.
        assertEquals(0, Math.sqrt(camera.getPosition().distanceToSqr(eye)), 0.05);
        // Squared distance: the camera is more than 0.1 from the vanilla eye.
        assertTrue(camera.getPosition().distanceToSqr(player().getEyePosition(1)) > 0.01);
    }

    @Test
    void entersWithABlendAndEasesBackWhenBattleModeEnds() throws InterruptedException {
        GameTestSupport.game();
        // The clip starts before battle mode, so the head has already swung when the animated
        // camera takes over.
        EpicFight.play("epicfight:attack");
        ticks(3);
        EpicFight.battle(true);
        // The first animated frame starts at the normal view though the head has swung; it follows once blended.
        assertTrue(Math.abs(turn(frame(0.25F))) < 10);
        // Six more ticks let the blend finish.
        ticks(6);
        float swung = turn(frame(1));
        assertTrue(Math.abs(swung) > 20, "follows the head once blended: " + swung);
        // A long return, so a slow frame on a busy machine is not mistaken for a snap.
        Config.TRANSITION.set(1.0);
        EpicFight.battle(false);
        float yaw = player().getYRot();
        // Right after battle mode ends, the first frame must stay within half a degree of the
        // swung view.
        assertEquals(swung, turn(frame(1)), 0.5, "no snap when sampling stops; look " + yaw + " -> " + player().getYRot());
        // The transition runs on wall-clock time, so the test sleeps through it with 80 ms to
        // spare.
        Thread.sleep((long) (Config.TRANSITION.get() * 1000) + 80);
        Camera camera = frame(1);
        assertEquals(0, turn(camera), 0.01, "back at the normal view after the transition");
        // The animated camera stays active; only the view has come back to the look.
        assertTrue(FirstPersonState.animatedCamera);
    }

    @Test
    void motionSicknessProtectionHoldsATooFastSpinUnderTheCeiling() throws Exception {
        GameTestSupport.game();
        EpicFight.battle(true);
        // Three quarters of a turn, then two whole turns: a planned turn kept of those must stay
        // under the ceiling at its eased peak, not only on average.
        for (int quarters : new int[] {3, 8}) {
            Path clip = whip(quarters);
            double protectedPeak = peakTurnPerFrame(clip, true), unhingedPeak = peakTurnPerFrame(clip, false);
            // Frames are 1/80 s apart, four per tick at 20 ticks a second, so the per-frame
            // ceiling is MAX_ROTATION / 80. The 1 % allows for rounding.
            assertTrue(protectedPeak <= Config.MAX_ROTATION.get() / 80 * 1.01, quarters + "/4 turn under the ceiling: " + protectedPeak);
            // Unprotected, 2400 deg/s over 1/80 s is 30 degrees a frame, above 25.
            assertTrue(unhingedPeak > 25, "Unhinged follows the spin: " + unhingedPeak);
        }
    }

    /** An attack whose body whips the given quarter turns at 2400 deg/s from 0.2 s, then holds. */
    private static Path whip(int quarters) throws Exception {
        StringBuilder keys = new StringBuilder("[0, 0, 0, 0], [0.2, 0, 0, 0]");
        // Each key adds 90 degrees 0.0375 s after the last: 2400 deg/s. Three quarters end at
        // 0.3125 s, eight at 0.5 s.
        for (int i = 1; i <= quarters; i++) keys.append(", [" + (0.2 + i * 0.0375) + ", 0, " + 90 * i + ", 0]");
        Path clip = Files.createTempFile("fast_spin", ".json");
        Files.writeString(clip, "{\"type\": \"attack\", \"time\": 0.9, \"phases\": [[0, 0.15, 0.45, 0.6, 0.9]], \"joints\": {\"Root\": ["
                + keys + ", [0.9, 0, " + 90 * quarters + ", 0]]}}");
        return clip;
    }

    /** Largest view turn between frames 1/80 s apart while the clip whips. */
    private static double peakTurnPerFrame(Path clip, boolean protection) {
        Config.EXTREME.set(protection);
        // Twenty ticks, one second, after the setting changes and before the clip starts.
        ticks(20);
        EpicFight.play(clip.toString());
        // Four ticks, 0.2 s, reach the start of the whip.
        ticks(4);
        float last = frame(1).getYRot();
        double peak = 0;
        // Sixteen frames over the next 0.2 s, the first part of the whip.
        for (int tick = 0; tick < 4; tick++) {
            GameTestSupport.game().tick();
            // Steps of 0.25 are exact in float, so the loop reaches 1 exactly.
            for (float partial = 0.25F; partial <= 1; partial += 0.25F) {
                float yaw = frame(partial).getYRot();
                peak = Math.max(peak, Math.abs(TurnMath.difference(last, yaw)));
                last = yaw;
            }
        }
        return peak;
    }

    @Test
    void resolvedEyeStopsShortOfAWall() {
        GameTestSupport.game();
        // Far from the others' blocks; the feet 0.3 from the wall, the normal eye 0.239 ahead of the vanilla one.
        BlockPos wall = new BlockPos(2000, 65, 2001);
        // Stone fills z 2001 to 2002; yaw 0 faces +z, toward it.
        Minecraft.getInstance().level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        try {
            place(2000.5, 64, 2000.7, 0, 0);
            Camera camera = frame(1);
            Matrix4f projection = Minecraft.getInstance().gameRenderer.getProjectionMatrix(70);
            // The eye stops one near radius short of the wall face at z 2001.
            assertEquals(2001 - WorldEyeResolver.nearRadius(projection), camera.getPosition().z, 2e-3);
            place(2000.5, 64, 2000.7, 180, 0);
            // Facing -z, away from the stone, nothing limits the eye, which lies ahead of the feet
            // toward -z.
            assertTrue(frame(1).getPosition().z < 2000.5, "looking away the eye is whole");
        } finally {
            // In finally, so a failed assertion does not leave stone behind for later tests.
            Minecraft.getInstance().level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void vanillaBobStaysOffOnlyUnderEpicFightHeadMotion() {
        GameTestSupport.game();
        // Projection for fov 70 with no bob, the reference for each check.
        Matrix4f plain = Minecraft.getInstance().gameRenderer.getProjectionMatrix(70);
        walk();
        frame(0.5F);
        assertTrue(FirstPersonState.animatedCamera);
        // Outside battle mode head motion is off, so the bob still reaches the projection.
        assertFalse(RenderSystem.getProjectionMatrix().equals(plain, 1e-6F), "the normal eye outside battle mode keeps the bob");
        EpicFight.battle(true);
        walk();
        frame(0.5F);
        // In battle mode with the option on, the bob is cancelled and the matrix equals the plain
        // one.
        assertTrue(RenderSystem.getProjectionMatrix().equals(plain, 1e-6F));
        Config.DISABLE_EXTRA_BOB.set(false);
        walk();
        frame(0.5F);
        assertFalse(RenderSystem.getProjectionMatrix().equals(plain, 1e-6F), "the option off lets the bob through");
    }

    @Test
    @Tag("absent")
    void withoutEpicFightTheNormalEyeKeepsTheLiveLook() {
        GameTestSupport.game();
        place(0.5, 64, 0.5, 30, -20);
        Camera camera = frame(1);
        assertEquals(30, camera.getYRot(), 1e-3);
        assertEquals(-20, camera.getXRot(), 1e-3);
        // The expected eye is built from the same helpers the normal eye uses, at yaw 30 and pitch
        // -20.
        Vec3 eye = player().position().add(new Vec3(AnimatedEyeAnchor.vanilla(30, -20, 0, 1,
                Config.EYE_HEIGHT.get().floatValue(), Config.EYE_FORWARD.get().floatValue())))
                .add(new Vec3(PresentationSettings.height(Config.HEIGHT_OFFSET.get(), CameraMath.rotation(30, -20, 0))));
        assertEquals(0, Math.sqrt(camera.getPosition().distanceToSqr(eye)), 1e-4);
    }

    private static LocalPlayer player() { return Minecraft.getInstance().player; }

    private static void ticks(int n) { for (int i = 0; i < n; i++) GameTestSupport.game().tick(); }

    private static Camera frame(float partial) {
        GameTestSupport.game().frame(partial);
        return Minecraft.getInstance().gameRenderer.getMainCamera();
    }

    /** The view's yaw from the player's own look. */
    private static float turn(Camera camera) { return TurnMath.difference(player().getYRot(), camera.getYRot()); }

    /** Feet and look, with no movement to interpolate. */
    private static void place(double x, double y, double z, float yaw, float pitch) {
        LocalPlayer player = player();
        // Old position set to the same values, so any partial tick interpolates to the same place.
        player.setPos(player.xOld = x, player.yOld = y, player.zOld = z);
        player.setYRot(player.yRotO = yaw);
        player.setXRot(player.xRotO = pitch);
    }

    /** A tick in which the player steps 0.2 forward, as its own movement does. */
    private static void walk() {
        GameTestSupport.game().tick();
        player().setPos(player().getX(), player().getY(), player().getZ() + 0.2);
    }

    /** Epic Fight's side in its own class, so the class links in the run without Epic Fight. */
    private static final class EpicFight {
        static AbstractClientPlayerPatch patch() { return EpicFightCapabilities.getEntityPatch(player(), AbstractClientPlayerPatch.class); }
        static void battle(boolean on) { patch().setBattleMode(on); }
        static void play(String clip) { patch().getAnimator().playAnimation(AnimationManager.byId(clip), 0F); }
        static void reset() { battle(false); patch().getAnimator().stopAction(); }
    }
}
