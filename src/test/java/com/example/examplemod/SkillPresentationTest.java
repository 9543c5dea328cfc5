// Job 11: skill presentation: a cast seen through the cast hooks, the owning window, roll/guard classification,
// per-skill choice resolution, MotionContext.skill presentations and reload invalidation.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.examplemod.MotionContext.Kind;
import com.example.examplemod.MotionContext.Presentation;
import com.example.examplemod.SkillCameraPolicy.Camera;
import com.example.examplemod.SkillCameraPolicy.Choice;
import com.example.examplemod.SkillPresentation.Selection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

class SkillPresentationTest {
    @AfterEach
    void restore() {
        // Each test starts with no overrides and with the policy's derived state invalidated.
        Config.SKILL_POLICIES.set(List.of());
        SkillCameraPolicy.invalidate();
    }

    /** The local player's Epic Fight patch (reflection: the absent run loads this class without Epic Fight). */
    private static Object patch() throws Exception {
        // Asking for Object.class accepts whatever patch the player has.
        return Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities")
                .getMethod("getEntityPatch", Entity.class, Class.class).invoke(null, Minecraft.getInstance().player, Object.class);
    }

    private static void call(Object patch, String method, Object argument) throws Exception {
        // The parameter type follows the argument: a String selects a String parameter and
        // anything else boolean, so only String or Boolean arguments work.
        patch.getClass().getMethod(method, argument instanceof String ? String.class : boolean.class).invoke(patch, argument);
    }

    @Test @Tag("camera") @Tag("legacy")
    void castSkillIsSelectedWithItsChoiceAndFoundAgainAfterAReload() throws Exception {
        var game = GameTestSupport.game();
        Object patch = patch();
        call(patch, "setBattleMode", true);
        try {
            game.tick();
            // Only the catch-all is set, so the cast skill, which is not in the list, resolves to
            // STABILIZED with the body off.
            Config.SKILL_POLICIES.set(List.of("*|STABILIZED|false"));
            // War Cry holds no animation of its own: only the cast hooks tell that it plays.
            call(patch, "castSkill", "wom:war_cry");
            game.tick();
            assertEquals(new Selection("wom:war_cry", new Choice(Camera.STABILIZED, false)), SkillPresentation.current());
            // hideBody is asked while the body flag is raised, and the flag is lowered in finally,
            // so a failed assertion cannot leave it set.
            FirstPersonState.renderingBody = true;
            try { assertTrue(PresentationSettings.hideBody(), "Body: Hidden while it plays"); } finally { FirstPersonState.renderingBody = false; }
            assertTrue(SkillCameraPolicy.roll("efn:spin_dodge"), "a spinning dodge is classified as a roll");
            assertFalse(SkillCameraPolicy.roll("epicfight:guard"));
            // A resource reload clears the current selection at once, and the tick after it finds
            // no cast.
            game.reloadResources();
            assertEquals(Selection.NONE, SkillPresentation.current());
            game.tick();
            assertNull(SkillPresentation.current().id(), "the reload dropped the cast");
            for (int i = 0; i < 25; i++) game.tick();
            call(patch, "castSkill", "wom:war_cry");
            game.tick();
            assertEquals("wom:war_cry", SkillPresentation.current().id(), "the next cast is found again");
            call(patch, "castSkill", "epicfight:guard");
            game.tick();
            assertEquals("epicfight:guard", SkillPresentation.current().id(), "the held skill");
            call(patch, "castSkill", "epicfight:guard");
        } finally {
            // Battle mode is switched off and the ticks run even when an assertion fails, so later
            // tests find the player outside battle mode.
            call(patch, "setBattleMode", false);
            for (int i = 0; i < 25; i++) game.tick();
        }
    }

    @Test
    void activityOwnsTheFirstNewAnimationWithinTheWindowUntilItChanges() {
        SkillActivity activity = new SkillActivity();
        // cast records the skill, the animation playing at that moment and the time in seconds.
        // update takes the animation, whether the player is casting, the time, a held skill and an
        // owning skill.
        activity.cast("x:roll", "idle", 1.0);
        assertNull(activity.update("idle", true, 1.2, null, null), "the animation from before the cast is not claimed");
        // roll is the first animation other than the one at the cast, seen 0.5 s later, so the
        // cast claims it.
        assertEquals("x:roll", activity.update("roll", true, 1.5, null, null));
        assertEquals("x:roll", activity.update("roll", true, 3.0, null, null), "kept past the window while it plays");
        assertNull(activity.update("idle", true, 3.1, null, null));
        activity.cast("x:roll", "idle", 5.0);
        // Here roll first appears 0.8 s after the cast, past the window, while the 0.5 s case
        // above fell inside it.
        assertNull(activity.update("roll", true, 5.8, null, null), "0.75 s passed: the cast claims nothing");
        activity.cast("x:roll", "idle", 6.0);
        assertEquals("x:roll", activity.update("roll", true, 6.1, null, null));
        assertNull(activity.update("roll", false, 6.2, null, null), "casting stopped");
        // Casting has resumed, but roll is no longer new, so the lost claim is not taken back.
        assertNull(activity.update("roll", true, 6.3, null, null));
        assertEquals("x:guard", activity.update("roll", true, 6.4, "x:guard", "x:other"), "a held skill wins");
        assertEquals("x:other", activity.update("roll", true, 6.5, null, "x:other"));
        assertNull(activity.update("roll", false, 6.6, null, "x:other"), "the owning skill only while casting");
    }

    @Test
    void rollsAndGuardsAreClassifiedByTheirClassAndClip(@TempDir Path dir) throws Exception {
        // Guards are classified by the skill's class: a GuardSkill counts, and the plain Skill
        // base class does not.
        SkillCameraPolicy.discoverGuard("x:wall", Class.forName("yesman.epicfight.skill.guard.GuardSkill"));
        SkillCameraPolicy.discoverGuard("x:bash", Class.forName("yesman.epicfight.skill.Skill"));
        assertTrue(SkillCameraPolicy.guard("x:wall"));
        assertFalse(SkillCameraPolicy.guard("x:bash"));
        SkillCameraPolicy.discoverRoll("x:step", true, false);
        assertFalse(SkillCameraPolicy.roll("x:step"), "a roll needs movement and invincibility");
        GameTestSupport.game();
        Object armature = patch().getClass().getMethod("getArmature").invoke(patch());
        var byId = Class.forName("yesman.epicfight.api.animation.AnimationManager").getMethod("byId", String.class);
        // Two clip files vary the second value of each Root keyframe: 90 then 180 for the dodge,
        // and 180 then 360 for the attack.
        String spin = "\"joints\": {\"Root\": [[0, 0, 0, 0], [0.3, %d, 0, 0], [0.6, %d, 0, 0]]}}";
        Files.writeString(dir.resolve("half.json"), "{\"type\": \"dodge\", " + spin.formatted(90, 180));
        Files.writeString(dir.resolve("flip.json"), "{\"type\": \"attack\", \"phases\": [[0, 0.1, 0.2, 0.4, 0.6]], " + spin.formatted(180, 360));
        // Only the built-in roll and spin dodge count as rolls; the guard, War Cry and both
        // written files, whose paths end in .json, are expected not to.
        for (String clip : List.of("epicfight:roll", "efn:spin_dodge", "epicfight:guard", "wom:war_cry",
                dir.resolve("half.json").toString(), dir.resolve("flip.json").toString()))
            assertEquals(clip.endsWith("roll") || clip.endsWith("dodge"),
                    EpicFightTrajectory.roll(byId.invoke(null, clip), armature), clip);
    }

    @Test
    void choiceResolvesOverrideThenBaselineThenCatchAll() {
        // The catch-all reaches only skills that are not listed, not baseline and not classified
        // rolls; an explicit entry wins over it, even one naming DEFAULT.
        Config.SKILL_POLICIES.set(List.of("*|STABILIZED|false", "epicfight:guard|FOLLOW_ANIMATION|true", "x:kick|DEFAULT|true"));
        assertEquals(new Choice(Camera.FOLLOW_ANIMATION, true), SkillCameraPolicy.choice("epicfight:guard"));
        assertEquals(Choice.DEFAULT, SkillCameraPolicy.choice("efn:anything"), "a baseline skill is not reached by *");
        assertEquals(Choice.DEFAULT, SkillCameraPolicy.choice("x:kick"));
        assertEquals(new Choice(Camera.STABILIZED, false), SkillCameraPolicy.choice("x:other"));
        SkillCameraPolicy.discoverRoll("x:flip", true, true);
        assertEquals(Choice.DEFAULT, SkillCameraPolicy.choice("x:flip"), "a classified roll is not reached by *");
        assertEquals(Choice.DEFAULT, SkillCameraPolicy.choice(null));
        Config.SKILL_POLICIES.set(List.of());
        assertEquals(Choice.DEFAULT, SkillCameraPolicy.choice("x:other"), "a changed list is read again");
    }

    @Test
    void skillPresentations() {
        Config.RollPosition eye = Config.RollPosition.EYE_LEVEL;
        Selection guard = new Selection("epicfight:guard", Choice.DEFAULT), roll = new Selection("epicfight:roll", Choice.DEFAULT);
        MotionContext rest = new MotionContext(Kind.REST, "a"), mobility = new MotionContext(Kind.MOBILITY, "a");
        // From REST with 0.7, the default guard choice gives the GUARD presentation, turns the
        // kind into ACTION and adds no stabilization.
        MotionContext guarding = rest.skill(guard, .7, false, eye);
        assertEquals(List.of(Presentation.GUARD, Kind.ACTION, 0.0), List.of(guarding.presentation(), guarding.kind(), guarding.skillStabilization()));
        assertEquals(guarding.key(), new MotionContext(Kind.GROUND, "b").skill(guard, 0, false, eye).key(), "guards share one owner");
        // A stabilized guard is strong and a follow-animation guard is normal; a hit, or a context
        // already in ACTION, leaves the presentation NORMAL.
        assertEquals(Presentation.GUARD_STRONG, rest.skill(with(guard, Camera.STABILIZED), 0, false, eye).presentation());
        assertEquals(Presentation.NORMAL, rest.skill(with(guard, Camera.FOLLOW_ANIMATION), 0, false, eye).presentation());
        assertEquals(Presentation.NORMAL, rest.skill(guard, 0, true, eye).presentation(), "hit");
        assertEquals(Presentation.NORMAL, new MotionContext(Kind.ACTION, "a").skill(guard, 0, false, eye).presentation());
        MotionContext level = mobility.skill(roll, .8, false, eye);
        // A roll from MOBILITY at 0.8 and eye level gives ROLL_EYE_LEVEL with full stabilization.
        // The animated position, 0.5 instead of 0.8, following the animation or an ACTION context
        // each give NORMAL instead.
        assertEquals(List.of(Presentation.ROLL_EYE_LEVEL, 1.0), List.of(level.presentation(), level.skillStabilization()));
        assertEquals(Presentation.NORMAL, mobility.skill(roll, .8, false, Config.RollPosition.ANIMATED).presentation());
        assertEquals(Presentation.NORMAL, mobility.skill(roll, .5, false, eye).presentation());
        assertEquals(Presentation.NORMAL, mobility.skill(with(roll, Camera.FOLLOW_ANIMATION), .8, false, eye).presentation());
        assertEquals(Presentation.NORMAL, new MotionContext(Kind.ACTION, "a").skill(roll, .8, false, eye).presentation());
    }

    /**
     * Keeps the id and sets the camera, with the second Choice field true.
     */
    private static Selection with(Selection selection, Camera camera) { return new Selection(selection.id(), new Choice(camera, true)); }
}
