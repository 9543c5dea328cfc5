// Job 12 (server): a committed attack goes on through ordinary SHORT hits until the pressure staggers (through either
// Epic Fight generation's damage hook); InterruptionPolicy's rules; pressure cleaned on death, leave, sweep and stop.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.example.examplemod.combat.CombatInterruption;
import com.example.examplemod.combat.InterruptionPolicy;
import com.example.examplemod.combat.InterruptionPolicy.Attack;
import com.example.examplemod.combat.InterruptionPolicy.Mode;
import com.example.examplemod.combat.InterruptionPolicy.Pressure;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.fml.loading.game.GameHost;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Two kinds of test share this class: some boot a server, drive a player through ticks and hits
 * and read back the live pressure map, while the others call InterruptionPolicy and Pressure
 * directly with no game running.
 */
class CombatInterruptionTest {
    private final GameHost game = GameTestSupport.game();

    /**
     * Runs after every test, including the pure policy tests that never start a server.
     */
    @AfterEach
    void stop() { game.stopServer(); }

    @Test
    @Tag("legacy")
    @Tag("camera")
    void committedShortHitsKeepTheAttackUntilThePressureStaggers() {
        game.startServer();
        ServerPlayer alex = game.join("Alex", 0, true);
        EpicFight.attack(alex);
        // The attack() helper's phase times put 0.2 s inside its committed window, which runs from
        // preDelay 0.15 up to recovery 0.45.
        for (int i = 0; i < 4; i++) game.serverTick(); // 0.2 s: between preDelay and recovery
        // Each hit adds 0.35 of pressure, and pressure decays at 0.35 a second, which is 0.0175 a
        // tick. The trace is 0.35 here, then 0.35 − 0.0175 + 0.35 = 0.6825 on the next hit (still
        // kept), then 0.6825 − 0.0175 + 0.35 = 1.015 on the third, which staggers.
        assertFalse(EpicFight.hit(alex));
        game.serverTick();
        assertFalse(EpicFight.hit(alex));
        game.serverTick();
        assertTrue(EpicFight.hit(alex));
    }

    @Test
    void committedWindowRunsFromPreDelayUpToRecovery() {
        // preDelay is inclusive and recovery exclusive: 0.14 is out, 0.15 is in, 0.44 is in and
        // 0.45 is out. Level 1 is never committed, even at 0.2.
        assertFalse(attack(0.14, 2).committed());
        assertTrue(attack(0.15, 2).committed());
        assertTrue(attack(0.44, 3).committed());
        assertFalse(attack(0.45, 3).committed());
        assertFalse(attack(0.2, 1).committed());
    }

    @Test
    void pressureDecaysAndStaggersAtTheCap() {
        Pressure pressure = new Pressure();
        // Time is in ticks: 0.5 decays for 20 ticks (1 s) to 0.15, and adding 0.7 gives 0.85,
        // which is at or above the cap. Combined with the legacy trace, the cap lies above 0.6825
        // and at most 0.85.
        assertFalse(pressure.hit(0, 0.5));
        assertEquals(0.15, pressure.at(20), 1e-9); // 0.35 a second
        assertTrue(pressure.hit(20, 0.7));
        assertEquals(0, pressure.at(20));
        pressure.hit(40, 0.5);
        assertEquals(0, pressure.at(30)); // a clock that ran backwards resets it
    }

    @Test
    void noneStunsKeepThePressureAndHeavyOnesClearIt() {
        Pressure pressure = new Pressure();
        // Under SMART the SHORT call keeps the attack. The NONE call returns false but leaves the
        // 0.7 in place, LONG empties it, and EPIC_FIGHT_DEFAULT does not keep even a SHORT hit.
        assertTrue(preserve(Mode.SMART, "SHORT", pressure));
        assertFalse(preserve(Mode.SMART, "NONE", pressure));
        assertEquals(0.7, pressure.at(0), 1e-9);
        assertFalse(preserve(Mode.SMART, "LONG", pressure));
        assertEquals(0, pressure.at(0));
        assertFalse(preserve(Mode.EPIC_FIGHT_DEFAULT, "SHORT", pressure));
    }

    @Test
    void pressureCleanedOnDeathLeaveSweepAndStop() throws Exception {
        game.startServer();
        // join takes a name, a permission level and whether the client has the mod.
        ServerPlayer dies = game.join("Dies", 0, true), leaves = game.join("Leaves", 0, true), decays = game.join("Decays", 0, true);
        EpicFight.hit(dies);
        EpicFight.hit(leaves);
        EpicFight.hit(decays);
        // Death must remove the entry at once, with no tick needed, while a player who leaves is
        // only gone after the next server tick.
        dies.hurt(new DamageSource("generic", null), 100F);
        assertFalse(pressure().containsKey(dies));
        leaves.discard();
        game.serverTick();
        assertFalse(pressure().containsKey(leaves));
        assertTrue(pressure().containsKey(decays));
        // A single 0.35 hit decays to zero within 20 ticks, so 40 ticks give the periodic sweep
        // time to find the empty entry.
        for (int i = 0; i < 40; i++) game.serverTick(); // a sweep once it has decayed
        assertFalse(pressure().containsKey(decays));
        // Refills the map so that the emptiness check after stopServer really tests the stop
        // cleanup.
        EpicFight.hit(decays);
        game.stopServer();
        assertTrue(pressure().isEmpty());
    }

    /** Epic Fight's types are touched only here, so the class links when Epic Fight is absent (the "absent" run). */
    private static final class EpicFight {
        static void attack(ServerPlayer player) {
            EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class).getAnimator()
                    .playAnimation(AnimationManager.byId("epicfight:attack"), 0F);
        }

        /** A SHORT hit of impact 1 (pressure 0.35); true when its reaction replaced the attack clip. */
        static boolean hit(ServerPlayer player) {
            player.hurt(new EpicFightDamageSource("mob", null, StunType.SHORT, 1F), 1F);
            // The current clip is compared with the attack clip by identity, so any other clip,
            // such as a hit reaction, counts as an interruption.
            return EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class).getAnimator().getPlayerFor(null)
                    .getAnimation() != AnimationManager.byId("epicfight:attack");
        }
    }

    /** The stand-in attack's first phase: preDelay 0.15, contact 0.3, recovery 0.45, end 0.6. */
    private static Attack attack(double time, int level) {
        // Only time and level vary between calls. The last four values are the preDelay, contact,
        // recovery and end times from the doc comment, and the six booleans stay fixed.
        return new Attack(true, false, false, false, false, false, level, time, 0.15, 0.3, 0.45, 0.6);
    }

    private static boolean preserve(Mode mode, String stun, Pressure pressure) {
        // For "NONE" the first stun argument becomes "SHORT" while the second stays "NONE"; for
        // every other stun both arguments match. The call always uses attack time 0.2 at level 2,
        // inside the committed window.
        return InterruptionPolicy.preserve(mode, true, true, false, attack(0.2, 2), stun.equals("NONE") ? "SHORT" : stun,
                stun, 1, 0, 0, pressure);
    }

    private static Map<?, ?> pressure() throws ReflectiveOperationException {
        // The private static PRESSURE map is read by reflection, with get(null) because it is
        // static; its keys are the player objects themselves.
        Field field = CombatInterruption.class.getDeclaredField("PRESSURE");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }
}
