package com.example.examplemod.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.example.examplemod.FirstPersonState;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.game.GameHost;

/**
 * The host's part: boots the stand-in game with the mod, runs a session script (one user action or game
 * event a line, '#' starts a comment) and prints what the mod produced at each step.
 */
public final class SessionScript {
    private static final Map<String, Integer> KEYS = Map.of("F8", 297, "F9", 298, "ESCAPE", 256);

    public static void main(String[] args) throws Exception {
        GameHost game = GameHost.boot();
        System.out.println("loaded: examplemod=" + ModList.get().isLoaded("examplemod")
                + " epicfight=" + ModList.get().isLoaded("epicfight"));
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] words = line.strip().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.strip());
            run(game, words);
        }
    }

    private static void run(GameHost game, String[] words) {
        Minecraft minecraft = Minecraft.getInstance();
        switch (words[0]) {
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) game.tick();
            }
            case "frame" -> {
                game.frame(words.length > 1 ? Float.parseFloat(words[1]) : 1f);
                Camera camera = minecraft.gameRenderer.getMainCamera();
                System.out.printf(Locale.ROOT, "  camera yaw=%.2f pitch=%.2f roll=%.2f pos=%s animatedCamera=%s%n",
                        camera.getYRot(), camera.getXRot(), camera.getRoll(), camera.getPosition(),
                        FirstPersonState.animatedCamera);
            }
            case "key" -> {
                game.pressKey(KEYS.getOrDefault(words[1], words[1].matches("\\d+") ? Integer.parseInt(words[1]) : -1));
                game.tick();
                System.out.println("  session=" + FirstPersonState.sessionEnabled + " message="
                        + (minecraft.player.messages.isEmpty() ? "-" : minecraft.player.messages.getLast())
                        + " screen=" + (minecraft.screen == null ? "-" : minecraft.screen.getTitle().getString()));
            }
            default -> throw new IllegalArgumentException("unknown verb: " + words[0]);
        }
    }
}
