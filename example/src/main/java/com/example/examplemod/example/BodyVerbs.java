/*
 * Registers script verbs that render one client frame and print what it drew, change a Config
 * value for the session, and dress the local player with arrows, a chestplate or a shield. Around
 * each frame, body clears RenderType.DRAWN (and SkinnedMesh.DRAWN_PARTS when epicfight is loaded),
 * snapshots GL state before and after, and reads RenderType.failDraws to tell whether a draw
 * threw. It then reports parts either from Epic Fight's recorded meshes or from the vanilla
 * PlayerModel's fields. Both part reports must run after the render, because they read what that
 * frame recorded.
 */
package com.example.examplemod.example;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.example.examplemod.CameraController;
import com.example.examplemod.Config;
import com.example.examplemod.FirstPersonState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The first-person body's verbs: draw a frame and print what was drawn, set a client option for the session, give the
 * player stuck arrows, armour or a held item, make draws fail (CameraVerbs' wait lets real time pass). Positions are
 * from the camera: x right, y up, -z ahead.
 */
final class BodyVerbs {
    /**
     * Each verb gets the game host and the whitespace-split script line, where words[0] is the
     * verb itself.
     */
    static void register(Map<String, SessionScript.Verb> verbs) {
        // The optional second word is the partial tick passed to the render and defaults to 1; a
        // non-numeric word throws NumberFormatException.
        verbs.put("body", (game, words) -> body(words.length > 1 ? Float.parseFloat(words[1]) : 1F));
        // option <Config field> <value>: for this session only (the file keeps its value).
        verbs.put("option", (game, words) -> {
            // getField finds only public fields of Config, so an unknown name ends up as
            // IllegalArgumentException("no option ...").
            try {
                @SuppressWarnings("unchecked")
                ModConfigSpec.ConfigValue<Object> value = (ModConfigSpec.ConfigValue<Object>) Config.class.getField(words[1]).get(null);
                Object now = value.get();
                // The current value's runtime type picks the parser: an enum takes the exact
                // constant name, a Boolean is true only for "true" in any case, and an Integer
                // parses as int. Anything else is parsed as a Double, so a current 0.5 with "2"
                // becomes 2.0.
                value.set(now instanceof Enum<?> e ? Enum.valueOf(e.getDeclaringClass(), words[2]) : now instanceof Boolean
                        ? Boolean.valueOf(words[2]) : now instanceof Integer ? Integer.valueOf(words[2]) : Double.valueOf(words[2]));
                // Prints the value read back after set, not the word that was given.
                System.out.println("  " + words[1] + " = " + value.get());
            } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("no option " + words[1], e); }
        });
        verbs.put("arrows", (game, words) -> player().setArrowCount(Integer.parseInt(words[1])));
        // Only "on" gives an iron chestplate; any other word empties the chest slot.
        verbs.put("armor", (game, words) -> player().setItemSlot(EquipmentSlot.CHEST,
                words[1].equals("on") ? new ItemStack(Items.IRON_CHESTPLATE) : ItemStack.EMPTY));
        // Only "shield" puts a shield in the main hand; any other word empties it.
        verbs.put("wield", (game, words) -> player().setItemSlot(EquipmentSlot.MAINHAND,
                words[1].equals("shield") ? new ItemStack(Items.SHIELD) : ItemStack.EMPTY));
        // fail <n>: the next n draws throw (a failing renderer).
        verbs.put("fail", (game, words) -> RenderType.failDraws = Integer.parseInt(words[1]));
    }

    /** One frame, then its draws, the parts drawn and hidden, where torso and head went, and the GL state check. */
    private static void body(float partial) {
        // Cleared first, so only this frame's draws are listed.
        RenderType.DRAWN.clear();
        if (ModList.get().isLoaded("epicfight")) SkinnedMesh.DRAWN_PARTS.clear();
        // A frame during which failDraws drops below this snapshot counts as one whose draw threw.
        // For example, after "fail 1" the value goes from 1 to 0 and threw is true.
        int failing = RenderType.failDraws;
        // Sampled on both sides of the render, so any blend, depth-mask, program, shader or
        // shader-colour change the frame leaves behind shows up as a difference.
        List<Object> before = gl();
        Minecraft.getInstance().render(partial);
        List<Object> after = gl();
        boolean threw = RenderType.failDraws < failing;
        // The reason for an empty frame is chosen in order: a throw, then an animated body (no
        // reason given), then an active state (backing off), otherwise the body is off.
        if (RenderType.DRAWN.isEmpty()) System.out.println("  nothing drawn" + (threw ? ": the draw threw"
                : FirstPersonState.animatedBody ? "" : FirstPersonState.active() ? ": backing off after a failure" : ": first-person body off"));
        for (RenderType.Drawn d : RenderType.DRAWN)
            System.out.printf(Locale.ROOT, "  drew %s %s: %d vertices, vertex alpha %.2f, shader alpha %.2f, centre %s%n", d.type(),
                    d.texture().substring(d.texture().lastIndexOf('/') + 1), d.vertices(), d.vertexAlpha(), d.shaderAlpha(), at(d.centre()));
        // Epic Fight parts are read only when nothing threw and the body is animated; otherwise
        // vanilla parts are read only if something was drawn.
        if (!threw && FirstPersonState.animatedBody) epicFightParts(partial);
        else if (!RenderType.DRAWN.isEmpty()) vanillaParts();
        System.out.println("  gl state after == before: " + before.equals(after) + (before.equals(after) ? "" : " " + before + " -> " + after)
                + "; entity shader patched for eye exclusion: " + (GL20.glGetUniformLocation(
                GameRenderer.getRendertypeEntityTranslucentShader().getId(), "ExampleModEyeRadius") >= 0));
    }

    private static void epicFightParts(float partial) {
        List<String> drawn = new ArrayList<>(), hidden = new ArrayList<>();
        // Each recorded part goes to exactly one list by its hidden flag.
        for (var part : SkinnedMesh.DRAWN_PARTS.entrySet()) (part.getValue().hidden() ? hidden : drawn).add(part.getKey());
        System.out.println("  epic fight parts drawn " + drawn + " hidden " + hidden);
        // Centres are plain averages of each part's recorded positions, and the frame must have
        // recorded both "torso" and "head".
        System.out.println("  torso at " + at(centre(SkinnedMesh.DRAWN_PARTS.get("torso").positions()))
                + ", head at " + at(centre(SkinnedMesh.DRAWN_PARTS.get("head").positions())));
        // Sampled before the re-pose below, because that render overwrites DRAWN_PARTS; the second
        // nearestArm call then reads the animation-only positions.
        float posed = nearestArm();
        // The same body posed again outside the pass, without pose safety: where the animation alone put the arms.
        LocalPlayer player = player();
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        PoseStack stack = new PoseStack();
        // The inverse camera rotation followed by the body frame puts the recorded positions in
        // camera space, matching the positions from the pass.
        stack.mulPose(camera.rotation().conjugate(new Quaternionf()));
        stack.mulPose(CameraController.bodyFrame(camera, partial));
        // Each render type gets a fresh 256-byte builder that is never drawn, so the re-pose
        // records positions without putting anything on screen.
        MultiBufferSource discard = type -> new BufferBuilder(new ByteBufferBuilder(256), type.mode(), type.format());
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        RenderEngine.getInstance().renderEntityArmatureModel(player, EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class),
                dispatcher.getRenderer(player), discard, stack, dispatcher.getPackedLightCoords(player, partial), partial);
        System.out.printf(Locale.ROOT, "  nearest arm vertex %.3f from the camera (the animation alone: %.3f)%n", posed, nearestArm());
    }

    /**
     * Returns the smallest distance from the origin, which is the camera, over both arms'
     * vertices; with no vertices it stays Float.MAX_VALUE.
     */
    private static float nearestArm() {
        float nearest = Float.MAX_VALUE;
        for (String arm : new String[] {"leftArm", "rightArm"})
            for (Vector3f p : SkinnedMesh.DRAWN_PARTS.get(arm).positions()) nearest = Math.min(nearest, p.length());
        return nearest;
    }

    private static void vanillaParts() {
        PlayerModel<?> model = ((PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player())).getModel();
        List<String> drawn = new ArrayList<>(), hidden = new ArrayList<>(), invisible = new ArrayList<>();
        // getFields lists public fields, inherited ones included; only those of type ModelPart are
        // read.
        for (Field field : PlayerModel.class.getFields()) {
            if (field.getType() != ModelPart.class) continue;
            ModelPart part;
            try { part = (ModelPart) field.get(model); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            (part.lastHidden ? hidden : drawn).add(field.getName());
            if (!part.visible) invisible.add(field.getName());
        }
        System.out.println("  vanilla model parts drawn " + drawn + " hidden " + hidden + "; invisible after the draw " + invisible);
        System.out.println("  torso at " + at(model.body.lastCentre) + ", head at " + at(model.head.lastCentre));
    }

    /** The GL and render-system state a body draw touches. */
    private static List<Object> gl() {
        // The list's order is fixed, so equals compares each state value against the same value
        // from the other snapshot.
        return List.of(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                String.valueOf(RenderSystem.getShader()), Arrays.toString(RenderSystem.getShaderColor()));
    }

    private static Vector3f centre(List<Vector3f> points) {
        Vector3f sum = new Vector3f();
        points.forEach(sum::add);
        // Math.max(1, size) makes an empty list give (0, 0, 0) instead of NaN.
        return sum.div(Math.max(1, points.size()));
    }

    /**
     * Locale.ROOT keeps '.' as the decimal point whatever the default locale is.
     */
    private static String at(Vector3f p) { return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", p.x, p.y, p.z); }

    private static LocalPlayer player() { return Minecraft.getInstance().player; }

    private BodyVerbs() {}
}
