package com.example.examplemod.example;

import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The animated head camera's verbs: the look, walking, blocks, Create seats and Sable platforms, real time, the view bob. */
final class CameraVerbs {
    static void register(Map<String, SessionScript.Verb> verbs) {
        verbs.put("look", (game, words) -> {
            LocalPlayer player = player();
            // The previous-tick yaw and pitch are set too, so frame interpolation does not blend
            // from the old look.
            player.setYRot(player.yRotO = Float.parseFloat(words[1]));
            player.setXRot(player.xRotO = Float.parseFloat(words[2]));
        });
        // walk <ticks> [blocks a tick]: each tick the player moves forward along its yaw, as its own movement does.
        verbs.put("walk", (game, words) -> {
            double step = words.length > 2 ? Double.parseDouble(words[2]) : 0.2;
            for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                // The game ticks first, then the player moves one step.
                game.tick();
                LocalPlayer player = player();
                double yaw = Math.toRadians(player.getYRot());
                // The yaw's forward vector is (-sin, 0, cos): yaw 0 walks toward +z and yaw 90
                // toward -x, 0.2 blocks a tick by default.
                player.setPos(player.getX() - Math.sin(yaw) * step, player.getY(), player.getZ() + Math.cos(yaw) * step);
            }
        });
        // Any word but "stone" places air.
        verbs.put("block", (game, words) -> Minecraft.getInstance().level.setBlockAndUpdate(new BlockPos(
                Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])),
                (words[4].equals("stone") ? Blocks.STONE : Blocks.AIR).defaultBlockState()));
        // ride create <yaw>: a Create contraption at the player, turned to yaw; ride sable <dx> <dy> <dz>: a Sable
        // platform that far from the player's own coordinates.
        verbs.put("ride", (game, words) -> {
            LocalPlayer player = player();
            if (words[1].equals("sable")) {
                Sable.HELPER.setSubLevel(player, new Vec3(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                return;
            }
            AbstractContraptionEntity seat = new AbstractContraptionEntity(Minecraft.getInstance().level);
            // The old position is set as well, so the seat does not interpolate in from the origin
            // on its first frame.
            seat.setPos(seat.xOld = player.getX(), seat.yOld = player.getY(), seat.zOld = player.getZ());
            seat.setYRot(seat.yRotO = Float.parseFloat(words[2]));
            Minecraft.getInstance().level.addEntity(seat);
            player.startRiding(seat);
        });
        verbs.put("dismount", (game, words) -> {
            player().stopRiding();
            // Both kinds of ride are cleared, whichever one was used.
            Sable.HELPER.setSubLevel(player(), null);
        });
        // wait <ms>: real time passes between frames (the return to the normal view eases by the clock, not by ticks).
        verbs.put("wait", (game, words) -> {
            // The interrupt flag is restored so the caller can still see it.
            try { Thread.sleep(Long.parseLong(words[1])); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        // The last frame's view bob: what the projection moves beyond the plain 70 degree one.
        verbs.put("bob", (game, words) -> {
            Matrix4f plain = Minecraft.getInstance().gameRenderer.getProjectionMatrix(70);
            // The plain projection's inverse times the one in use leaves only the extra transform;
            // its translation is the bob. invert() changes plain in place.
            Vector3f bob = plain.invert().mul(RenderSystem.getProjectionMatrix()).getTranslation(new Vector3f());
            System.out.printf(Locale.ROOT, "  bob=(%.4f, %.4f, %.4f)%n", bob.x, bob.y, bob.z);
        });
    }

    private static LocalPlayer player() { return Minecraft.getInstance().player; }

    private CameraVerbs() {}
}
