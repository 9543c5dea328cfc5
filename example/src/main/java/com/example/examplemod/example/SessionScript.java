package com.example.examplemod.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.example.examplemod.FirstPersonState;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.game.GameHost;

/**
 * The host's part: boots the stand-in game with the mod, runs a session script (one user action or game
 * event a line, '#' starts a comment) and prints what the mod produced at each step. Each job area adds its
 * verbs to {@link #VERBS}.
 */
public final class SessionScript {
    /** A verb gets the game and the line's words (words[0] is the verb). */
    public interface Verb { void run(GameHost game, String[] words); }

    /**
     * Verbs are registered in the static block below, and a later put under the same name replaces
     * the earlier one. So if two job areas register one verb, the last register call wins.
     */
    public static final Map<String, Verb> VERBS = new HashMap<>();
    private static final Map<String, Integer> KEYS = Map.of("F8", 297, "F9", 298, "ESCAPE", 256,
            "PAGE_DOWN", 267, "BACKSPACE", 259);

    static {
        VERBS.put("tick", (game, words) -> {
            // With no count, this runs one tick. A count of 0 or less runs none, and a count that
            // is not a number throws NumberFormatException.
            for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) game.tick();
        });
        VERBS.put("frame", (game, words) -> {
            game.frame(words.length > 1 ? Float.parseFloat(words[1]) : 1f);
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            System.out.printf(Locale.ROOT, "  camera yaw=%.2f pitch=%.2f roll=%.2f pos=(%.3f, %.3f, %.3f) animatedCamera=%s%n",
                    camera.getYRot(), camera.getXRot(), camera.getRoll(), camera.getPosition().x,
                    camera.getPosition().y, camera.getPosition().z, FirstPersonState.animatedCamera);
        });
        VERBS.put("key", (game, words) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // An unknown key name that is not all digits reaches pressKey as -1.
            game.pressKey(key(words[1]));
            // The state is printed after one tick, so whatever the press changes during that tick
            // shows up in the line.
            game.tick();
            System.out.println("  session=" + FirstPersonState.sessionEnabled + " message="
                    + (minecraft.player.messages.isEmpty() ? "-" : minecraft.player.messages.getLast())
                    + " screen=" + (minecraft.screen == null ? "-" : minecraft.screen.getTitle().getString()));
        });
        // Job areas' verbs (one line each: SomeVerbs.register(VERBS);)
        ScreenVerbs.register(VERBS);
        EpicFightVerbs.register(VERBS);
        BodyVerbs.register(VERBS);
        CombatVerbs.register(VERBS);
        SkillVerbs.register(VERBS);
        CameraVerbs.register(VERBS);
        TurningVerbs.register(VERBS);
    }

    public static int key(String name) {
        // Named keys come first. A name made only of digits is taken as a raw code ("F8" gives
        // 297, "65" gives 65), and anything else gives -1.
        return KEYS.getOrDefault(name, name.matches("\\d+") ? Integer.parseInt(name) : -1);
    }

    public static void main(String[] args) throws Exception {
        GameHost game = GameHost.boot();
        System.out.println("loaded: examplemod=" + ModList.get().isLoaded("examplemod")
                + " epicfight=" + ModList.get().isLoaded("epicfight"));
        // args[0] must name the script file.
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            // A blank line strips to "" and splits to [""], so the empty words[0] marks it as
            // skipped.
            String[] words = line.strip().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.strip());
            Verb verb = VERBS.get(words[0]);
            // An unknown verb stops the whole script instead of skipping the line.
            if (verb == null) throw new IllegalArgumentException("unknown verb: " + words[0]);
            verb.run(game, words);
        }
    }
}
