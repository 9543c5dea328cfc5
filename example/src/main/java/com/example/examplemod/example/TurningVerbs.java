package com.example.examplemod.example;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/** Attack turning and live look: the cursor as the window reports it, target lock, and ticks printed one a line. */
final class TurningVerbs {
    /** The cursor's last raw position. */
    private static double x, y;

    static void register(Map<String, SessionScript.Verb> verbs) {
        // cursor sets an absolute position; mouse moves relative to the last position kept in x
        // and y.
        verbs.put("cursor", (game, words) -> cursor(Double.parseDouble(words[1]), Double.parseDouble(words[2])));
        verbs.put("mouse", (game, words) -> cursor(x + Double.parseDouble(words[1]), y + Double.parseDouble(words[2])));
        // Any word other than "on" turns lock off.
        verbs.put("lock", (game, words) -> EpicFightVerbs.patch().lockOn = words[1].equals("on"));
        // steps <n> [dx dy [vehicle degrees a tick]]: n times the mouse moves, a frame, the vehicle turns, a tick.
        verbs.put("steps", (game, words) -> {
            // Steps are numbered from 1 in the printout.
            for (int i = 1; i <= Integer.parseInt(words[1]); i++) {
                // The same delta is applied before every frame, so each frame consumes exactly one
                // move.
                if (words.length > 3) cursor(x + Double.parseDouble(words[2]), y + Double.parseDouble(words[3]));
                game.frame(1f);
                Entity vehicle = Minecraft.getInstance().player.getVehicle();
                // The vehicle turns between the frame and the tick. Without a vehicle, the fourth
                // number is ignored.
                if (words.length > 4 && vehicle != null) vehicle.setYRot(vehicle.getYRot() + Float.parseFloat(words[4]));
                game.tick();
                print(i);
            }
        });
    }

    /** The window reports the cursor at x, y to the mouse handler, which accumulates the move until the next frame. */
    private static void cursor(double toX, double toY) {
        // x and y are stored before the call, so the next relative move starts from this point.
        Minecraft.getInstance().mouseHandler.moveCursor(x = toX, y = toY);
    }

    /** The player's yaw and pitch, the vehicle's yaw, the Epic Fight model yaw, lock-on and what the patch was told since. */
    private static void print(int tick) {
        LocalPlayer player = Minecraft.getInstance().player;
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "  tick %d: yaw=%.2f pitch=%.2f", tick, player.getYRot(), player.getXRot()));
        if (player.getVehicle() != null) line.append(String.format(Locale.ROOT, " vehicle=%.2f", player.getVehicle().getYRot()));
        if (ModList.get().isLoaded("epicfight")) {
            AbstractClientPlayerPatch patch = EpicFightVerbs.patch();
            line.append(String.format(Locale.ROOT, " model=%.2f lock=%s told=%s", patch.getYRot(), patch.lockOn ? "on" : "off", patch.told));
            // Cleared after printing, so each line shows only what the patch was told since the
            // previous line.
            patch.told.clear();
        }
        System.out.println(line);
    }

    private TurningVerbs() {}
}
