/*
 * Registers client verbs for Epic Fight. They print whether it is loaded and which mixin family is
 * picked, list applied mixins, toggle battle mode, play a clip by id, and sample the animated
 * head. Most verbs go through patch, which fetches the local player's AbstractClientPlayerPatch.
 */
package com.example.examplemod.example;

import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.joml.Vector3f;

import com.example.examplemod.EpicFightReflection;
import com.example.examplemod.compat.EpicFightMixinPlugin;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.MixinHostLogger;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/** Epic Fight stand-in verbs: the generation (picked by Launcher before boot), battle mode, clips, head samples. */
final class EpicFightVerbs {
    static void register(Map<String, SessionScript.Verb> verbs) {
        verbs.put("epicfight", (game, words) -> System.out.println("  epicfight loaded=" + ModList.get().isLoaded("epicfight")
                + " family=" + new EpicFightMixinPlugin().family()));
        // Copied into a TreeSet, so the lines print sorted whatever order the mixins were applied
        // in.
        verbs.put("mixins", (game, words) -> new TreeSet<>(MixinHostLogger.APPLIED).forEach(line -> System.out.println("  applied " + line)));
        // Only "on" turns battle mode on; any other word turns it off.
        verbs.put("battle", (game, words) -> patch().setBattleMode(words[1].equals("on")));
        verbs.put("play", (game, words) -> Clip.play(words[1]));
        verbs.put("head", (game, words) -> {
            // The optional word is the partial tick and defaults to 1; a null sample prints "head
            // -".
            EpicFightReflection.HeadSample sample = EpicFightReflection.sampleHead(Minecraft.getInstance().player,
                    words.length > 1 ? Float.parseFloat(words[1]) : 1F);
            // Forward is the head rotation applied to +z.
            Vector3f forward = sample == null ? null : sample.rotation().transform(new Vector3f(0, 0, 1));
            System.out.println(sample == null ? "  head -" : String.format(Locale.ROOT,
                    "  head eye=(%.3f, %.3f, %.3f) forward=(%.3f, %.3f, %.3f)", sample.eye().x, sample.eye().y,
                    sample.eye().z, forward.x, forward.y, forward.z));
        });
    }

    static AbstractClientPlayerPatch patch() {
        return EpicFightCapabilities.getEntityPatch(Minecraft.getInstance().player, AbstractClientPlayerPatch.class);
    }

    /** Its own class: linking a call that passes a clip to the animator loads AssetAccessor, which a run without Epic Fight lacks. */
    private static final class Clip {
        static void play(String id) { patch().getAnimator().playAnimation(AnimationManager.byId(id), 0F); }
    }

    private EpicFightVerbs() {}
}
