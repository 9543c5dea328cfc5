package com.example.examplemod.example;

import java.util.Locale;
import java.util.Map;

import com.example.examplemod.AnimationCameraMotion;
import com.example.examplemod.Config;
import com.example.examplemod.EpicFightMotionReflection;
import com.example.examplemod.FirstPersonState;
import com.example.examplemod.MotionContext;
import com.example.examplemod.PresentationSettings;
import com.example.examplemod.SkillPresentation;
import com.example.examplemod.SkillStabilization;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/**
 * Skill presentation verbs: cast or hold an equipped skill through the stand-in's cast request (the mod sees it
 * through its cast mixin), run ticks printing the selected skill each frame, and reload resources.
 */
final class SkillVerbs {
    static void register(Map<String, SessionScript.Verb> verbs) {
        // words[1] is required; a missing id throws ArrayIndexOutOfBoundsException.
        verbs.put("cast", (game, words) -> cast(words[1]));
        // A guard is held from its cast until it is cast again: "hold off" lets go of the held skill.
        verbs.put("hold", (game, words) -> cast(words[1].equals("off")
                ? EpicFightVerbs.patch().getHoldingSkill().getRegistryName().toString() : words[1]));
        verbs.put("reload", (game, words) -> {
            game.reloadResources();
            System.out.println("  resources reloaded: skill=" + SkillPresentation.current().id());
        });
        verbs.put("skill", (game, words) -> {
            // Each step is one tick and then one frame, so the printed camera is the one that
            // frame placed. With no count, one step runs.
            for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                game.tick();
                game.frame(1F);
                print();
            }
        });
    }

    private static void cast(String id) {
        AbstractClientPlayerPatch patch = EpicFightVerbs.patch();
        // castSkill returns null when the skill is not equipped, and that is what the line
        // reports.
        Object event = patch.castSkill(id);
        System.out.println("  cast " + id + ": " + (event == null ? "not equipped" : "sent") + ", holding="
                + (patch.getHoldingSkill() == null ? "-" : patch.getHoldingSkill().getRegistryName()));
    }

    /** The selection the camera sampled this tick, the MotionContext it makes (as CameraController builds it), the body rule and the camera. */
    private static void print() {
        LocalPlayer player = Minecraft.getInstance().player;
        SkillPresentation.Selection skill = SkillPresentation.current();
        EpicFightMotionReflection.State state = EpicFightMotionReflection.state(player);
        String context = "-";
        // Without an Epic Fight state for the player, the context prints as "-".
        if (state != null) {
            MotionContext base = EpicFightMotionReflection.context(state, player);
            // update ignores the context key, time and contribution, and a fresh instance holds no
            // state, so 0 and null here give the same value the camera gets.
            double amount = new SkillStabilization().update(base.key(), 0, null, state.mobility(), skill.id(),
                    skill.choice().camera(), Config.ROLL_SKILL.get());
            // Being hurt only counts when the hit camera mode is STABILIZED.
            MotionContext c = base.skill(skill, amount, EpicFightMotionReflection.hurt(state)
                    && Config.HIT_CAMERA.get() == AnimationCameraMotion.RollSkillMode.STABILIZED);
            context = c.presentation() + " kind=" + c.kind() + " stabilization=" + c.skillStabilization();
        }
        // Asked as the body pass asks it, which is the only time the flag is up.
        FirstPersonState.renderingBody = true;
        boolean hidden = PresentationSettings.hideBody();
        FirstPersonState.renderingBody = false;
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        System.out.printf(Locale.ROOT, "  anim=%s skill=%s choice=%s/%s presentation=%s hideBody=%s camera yaw=%.1f pitch=%.1f roll=%.1f y=%.3f%n",
                EpicFightVerbs.patch().getAnimator().getPlayerFor(null).getRealAnimation(), skill.id(),
                skill.choice().camera(), skill.choice().bodyVisible() ? "visible" : "hidden", context, hidden,
                camera.getYRot(), camera.getXRot(), camera.getRoll(), camera.getPosition().y);
    }

    private SkillVerbs() {}
}
