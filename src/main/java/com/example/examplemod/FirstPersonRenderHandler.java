package com.example.examplemod;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws the local player's body in first person after the world's entities, with the Epic Fight
 * renderer when it animates the player and the vanilla player model otherwise.
 */
@EventBusSubscriber(modid = "examplemod", value = Dist.CLIENT)
public final class FirstPersonRenderHandler {
    private static final BodyRenderRecovery RECOVERY = new BodyRenderRecovery();
    /** Fragments this close to the eye (blocks) are dropped, so body parts at the camera never fill the view. */
    private static final float EYE_EXCLUSION = 0.15F;

    /** Drops the failure backoff so the next frame tries to draw at once. */
    public static void retry() { RECOVERY.clear(); }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs once a frame, after entities, and only when first person is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !FirstPersonState.active()) return;
        HeadGeometry.clearFrame();
        // Reset before the backoff check, so a frame that skips drawing reports no animated body.
        FirstPersonState.animatedBody = false;
        LocalPlayer player = Minecraft.getInstance().player;
        // nanoTime is monotonic, so the backoff runs in real seconds independent of game ticks.
        double now = System.nanoTime() / 1.0E9D;
        if (!RECOVERY.ready(player, now)) return;
        try {
            draw(event, player, event.getPartialTick().getGameTimeDeltaPartialTick(true));
            RECOVERY.succeeded();
        } catch (RuntimeException | LinkageError failure) {
            if (RECOVERY.failed(System.nanoTime() / 1.0E9D)) ExampleMod.LOGGER.warn("First-person body rendering failed; retrying with backoff", failure);
        }
    }

    private static void draw(RenderLevelStageEvent event, LocalPlayer player, float partial) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderer<? super LocalPlayer> renderer = dispatcher.getRenderer(player);
        int light = dispatcher.getPackedLightCoords(player, partial);
        PoseStack stack = event.getPoseStack();
        // The pose is pushed here and popped in the outer finally, so the body frame never leaks
        // into later stages.
        stack.pushPose();
        // Resources close in reverse order: the eye exclusion first, then the fade batch, then the
        // body scope.
        try (BodyRenderScope ignored = BodyRenderScope.open();
             LocalBodyFade.Batch batch = LocalBodyFade.open(CameraController.bodyAlpha(partial));
             EyeExclusionScope exclusion = EyeExclusionScope.open(event.getProjectionMatrix(), EYE_EXCLUSION)) {
            // The body frame comes before the render offset, so the offset is applied inside that
            // frame.
            stack.mulPose(CameraController.bodyFrame(event.getCamera(), partial));
            Vec3 offset = renderer.getRenderOffset(player, partial);
            stack.translate(offset.x, offset.y, offset.z);
            // The flag is lowered in the finally, so a failed draw cannot leave render hooks
            // acting on other passes.
            FirstPersonState.renderingBody = true;
            try {
                if (EpicFightReflection.hasAnimatedBody(player)) {
                    FirstPersonState.animatedBody = EpicFightReflection.renderBody(player, renderer, batch, stack, light, partial);
                } else if (renderer instanceof PlayerRenderer playerRenderer) {
                    // The camera sits inside the head, so the head (and the hat unless headwear is shown) is hidden for this draw only.
                    try (LocalModelVisibility restore = new LocalModelVisibility(playerRenderer.getModel())) {
                        playerRenderer.getModel().head.visible = false;
                        if (Config.HEADWEAR.get() == Config.Headwear.HIDDEN) playerRenderer.getModel().hat.visible = false;
                        // rotLerp takes the short way round: from 350 to 10 it passes through 0.
                        renderer.render(player, Mth.rotLerp(partial, player.yRotO, player.getYRot()), partial, stack, batch, light);
                    }
                }
                // Finished while the flag and the exclusion uniforms are still set, so buffered
                // geometry is drawn with them.
                batch.finish();
            } finally {
                FirstPersonState.renderingBody = false;
            }
        } finally {
            stack.popPose();
        }
    }

    private FirstPersonRenderHandler() {}
}
