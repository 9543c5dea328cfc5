// Issue 8: attack turning on sendPosition, live mouse look and target lock, the view kept after an action, the
// mouse-move repair (legacy: its hook drops moves while locked on) and riding, through the booted game.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.loading.game.GameHost;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/**
 * Each test drives the booted client through step(), then reads the player's yaw, the Epic Fight
 * model yaw and the list of calls recorded in told.
 */
class AttackTurningTest {
    /**
     * moveCursor takes an absolute position, so the delta is added here. The field is static, so
     * the cursor carries over between tests and is never reset.
     */
    private static double cursorX;
    private final GameHost game = GameTestSupport.game();
    private final LocalPlayer player = Minecraft.getInstance().player;

    @BeforeEach
    void start() {
        EpicFight.battle(true);
        // A zero step lets a frame and a tick run in battle mode before the yaw is reset.
        step(0);
        // Setting yRotO as well leaves nothing to interpolate, so the next frame reads exactly 0.
        player.setYRot(player.yRotO = 0);
        game.tick();
        // Cleared after that tick, so each test's checks on told see only the calls that test
        // caused.
        EpicFight.told().clear();
    }

    @AfterEach
    void restore() {
        while (EpicFight.acting()) game.tick();
        EpicFight.lock(false);
        EpicFight.battle(false);
        player.stopRiding();
        player.setYRot(player.yRotO = 0);
        Config.TURN_MODE.set(Config.TURN_MODE.getDefault());
        Config.TURN_SPEED.set(Config.TURN_SPEED.getDefault());
        Config.RESPECT_TARGET_LOCK.set(false);
        game.tick();
    }

    /** Epic Fight's types only in these bodies (no signature), so the run without it can still list the tests. */
    private static final class EpicFight {
        private static final Class<AbstractClientPlayerPatch> TYPE = AbstractClientPlayerPatch.class;
        private static <T> T patch(Class<T> type) { return EpicFightCapabilities.getEntityPatch(Minecraft.getInstance().player, type); }
        /** Cast through Object: passing the accessor as it is makes linking load AssetAccessor. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        static void attack() { patch(TYPE).getAnimator().playAnimation((AssetAccessor) (Object) AnimationManager.byId("epicfight:attack"), 0F); }
        static void battle(boolean on) { patch(TYPE).setBattleMode(on); }
        static boolean acting() { return patch(TYPE).getEntityState().inaction(); }
        static float modelYaw() { return patch(TYPE).getYRot(); }
        static List<String> told() { return patch(TYPE).told; }
        static boolean locked() { return patch(TYPE).lockOn; }
        static void lock(boolean on) { patch(TYPE).lockOn = on; }
    }

    /** The cursor moves by dx, a frame applies it, then a tick. */
    private void step(double dx) {
        Minecraft.getInstance().mouseHandler.moveCursor(cursorX += dx, 0);
        game.frame(1F);
        game.tick();
    }

    @Test @Tag("camera") @Tag("legacy")
    void limitedFacingTurnsAtMostItsSpeedAndTheViewStaysWhenTheAttackEnds() {
        Config.TURN_MODE.set(TurnMath.Mode.LIMITED);
        Config.TURN_SPEED.set(60.0);
        EpicFight.attack();
        // Six steps of 100 units turn the view by 15 degrees each, reaching 90. LIMITED at 60
        // deg/s allows 3 degrees per 0.05 s tick, so the model reaches 18.
        for (int tick = 0; tick < 6; tick++) step(100);
        assertEquals(90, player.getYRot(), 1e-3);
        assertEquals(18, EpicFight.modelYaw(), 1e-3, "3 degrees a tick");
        while (EpicFight.acting()) step(0);
        step(0);
        assertEquals(90, player.getYRot(), 1e-3, "Epic Fight's return to the model's facing is skipped");
        assertEquals("disableModelYRot(true)", EpicFight.told().getLast());
    }

    @Test
    void switchingToLockedMidAttackHandsTheFacingBackOnce() {
        EpicFight.attack();
        step(100);
        step(100);
        // Two steps of 100 units put the view at 30 degrees.
        assertEquals(30, EpicFight.modelYaw(), 1e-3, "FREE follows the view");
        Config.TURN_MODE.set(TurnMath.Mode.LOCKED);
        EpicFight.told().clear();
        step(100);
        step(100);
        // Across two LOCKED steps the facing is handed back with exactly one setModelYRot at 30
        // and one disable, not one of each per step.
        assertEquals(List.of("setModelYRot(30.00)", "disableModelYRot(true)"), EpicFight.told());
        assertEquals(30, EpicFight.modelYaw(), 1e-3, "Epic Fight keeps the facing");
    }

    /** Legacy: Epic Fight's hook drops the moves and the turn while locked on; the mod recovers them once. */
    @Test @Tag("camera") @Tag("legacy")
    void aMouseMoveReleasesTheTargetLockUnlessKeptAndTurnsOnce() {
        EpicFight.lock(true);
        // A move of 100 made while locked releases the lock. The next two steps check that moves
        // are counted once: 100 units give 15 degrees and 20 give 3, 18 in all.
        step(100);
        assertFalse(EpicFight.locked());
        assertEquals(List.of("setLockOn(false)"), EpicFight.told());
        step(0);
        step(20);
        assertEquals(18, player.getYRot(), 1e-3, "100 units, then 20: each turned once");
        Config.RESPECT_TARGET_LOCK.set(true);
        EpicFight.lock(true);
        step(100);
        assertTrue(EpicFight.locked());
        EpicFight.lock(false);
        step(20);
        // With the lock respected, the move of 100 is swallowed; only the later 20 units count, so
        // 18 + 3 = 21.
        assertEquals(21, player.getYRot(), 1e-3, "the moves made while locked are not replayed");
    }

    @Test
    void aRiderIsKeptWithinReachOfATurningContraption() {
        // With the seat at 180 and the player at 0, difference(180, 0) is -180. The 75 degrees
        // beyond -105 are eased away over twenty idle steps.
        AbstractContraptionEntity seat = new AbstractContraptionEntity(Minecraft.getInstance().level);
        seat.setYRot(seat.yRotO = 180);
        Minecraft.getInstance().level.addEntity(seat);
        player.startRiding(seat);
        for (int tick = 0; tick < 20; tick++) step(0);
        assertEquals(-VehicleLook.LIMIT, TurnMath.difference(180, player.getYRot()), 0.1);
        // -100 units would take the offset from -105 to -120, but turn clamps to min(-105, -105),
        // giving a turn of 0.
        step(-100);
        assertEquals(-VehicleLook.LIMIT, TurnMath.difference(180, player.getYRot()), 0.1, "no further away");
        seat.discard();
    }

    @Test
    void missingMovesAreMeasuredFromTheFirstWhileTheFirstMoveIsIgnored() {
        // The pairs here give 130 - 90 = 40 without the flag and 130 - 100 = 30 with it; a NaN
        // reading yields 0.
        assertEquals(30, MouseInputRepair.missing(130, 90, true, 100));
        assertEquals(40, MouseInputRepair.missing(130, 90, false, 100));
        assertEquals(0, MouseInputRepair.missing(Double.NaN, 90, false, 100));
    }
}
