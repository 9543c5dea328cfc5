// Issue 6: the player's own body drawn in first person (Epic Fight's renderer or the vanilla model), and the rules it rests on.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * Exercises the first-person body through whole game frames. It checks which model parts are
 * hidden and how many vertices reach the recording RenderType. It also checks fading, failure
 * recovery, and that GL state is left as found.
 */
class FirstPersonBodyTest {
    @AfterEach
    void restore() {
        // Headwear and the failDraws counter are static, so they are put back after every test;
        // otherwise a test that shows headwear would change what the next one sees hidden.
        Config.HEADWEAR.set(Config.Headwear.HIDDEN);
        RenderType.failDraws = 0;
    }

    @Test
    void epicFightBodyIsDrawnWithHeadOnlyPartsHiddenAndGlStateKept() {
        var game = GameTestSupport.game();
        PlayerPatch patch = EpicFightCapabilities.getEntityPatch(Minecraft.getInstance().player, PlayerPatch.class);
        boolean battle = patch.isEpicFightMode();
        // The previous mode is kept and restored in the finally block, so the shared player leaves
        // this test in the mode it entered with.
        patch.setBattleMode(true);
        try {
            game.tick();
            // Captured before the frame and compared after it: drawing the body must leave blend,
            // depth writes, the program and the shader colour untouched.
            List<Object> before = gl();
            assertEquals(List.of("head", "hat"), hiddenAfterFrame());
            assertTrue(FirstPersonState.animatedBody);
            assertFalse(FirstPersonState.renderingBody);
            // Each box has six faces of four vertices, 24 in all, so seven boxes give 168.
            assertEquals(168, RenderType.DRAWN.getFirst().vertices(), "torso, arms and legs: 7 boxes");
            assertEquals(before, gl());
            // Headwear shown: the hat layer is drawn; the core head stays hidden by Epic Fight's own first person.
            Config.HEADWEAR.set(Config.Headwear.VISIBLE);
            assertEquals(List.of("head"), hiddenAfterFrame());
        } finally {
            patch.setBattleMode(battle);
        }
    }

    /**
     * Clears both recorders, draws one frame at partial tick 1 and returns the names of parts
     * drawn hidden, in the recorder map's iteration order, which the list comparisons rely on.
     */
    private static List<String> hiddenAfterFrame() {
        RenderType.DRAWN.clear();
        SkinnedMesh.DRAWN_PARTS.clear();
        GameTestSupport.game().frame(1F);
        List<String> hidden = new ArrayList<>();
        // A loop, not a lambda: a lambda's synthetic method would name an Epic Fight type, which the absent run lacks.
        for (var part : SkinnedMesh.DRAWN_PARTS.entrySet()) if (part.getValue().hidden()) hidden.add(part.getKey());
        return hidden;
    }

    @Test
    @Tag("absent")
    void withoutEpicFightTheVanillaModelIsDrawnWithoutHeadAndHatUnlessHeadwearIsShown() {
        GameTestSupport.game();
        RenderType.DRAWN.clear();
        GameTestSupport.game().frame(1F);
        PlayerModel<?> model = ((PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(Minecraft.getInstance().player)).getModel();
        assertFalse(FirstPersonState.animatedBody);
        // lastHidden keeps the state a part had while it was drawn; the next line checks that its
        // visible flag was set back afterwards.
        assertTrue(model.head.lastHidden && model.hat.lastHidden && !model.body.lastHidden);
        assertTrue(model.head.visible && model.hat.visible, "visibility restored after the draw");
        // 240 is ten boxes of 24 vertices; showing the hat adds one box, giving 264 below.
        assertEquals(240, RenderType.DRAWN.getFirst().vertices());
        // Headwear shown: the hat follows the setting, the core head stays hidden.
        Config.HEADWEAR.set(Config.Headwear.VISIBLE);
        RenderType.DRAWN.clear();
        GameTestSupport.game().frame(1F);
        assertTrue(model.head.lastHidden && !model.hat.lastHidden);
        assertEquals(264, RenderType.DRAWN.getFirst().vertices());
    }

    @Test
    void fadeScalesVertexAlphaAndColourlessFormatsFadeThroughTheShaderColour() {
        GameTestSupport.game();
        RenderType colourless = new RenderType("colourless", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 256,
                false, false, () -> {}, () -> {});
        RenderType.DRAWN.clear();
        // Resources close in reverse order, so the batch ends before the scope does.
        try (BodyRenderScope ignored = BodyRenderScope.open(); LocalBodyFade.Batch batch = LocalBodyFade.open(0.5F)) {
            batch.getBuffer(RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("examplemod", "fade")))
                    .addVertex(0, 0, 0).setColor(255, 255, 255, 200);
            batch.getBuffer(colourless).addVertex(0, 0, 0).setUv(0, 0);
            batch.finish();
        }
        // A vertex alpha of 200 faded by 0.5 becomes 100, stored as a fraction of 255, while this
        // draw's shader alpha stays at 1.
        assertEquals(100 / 255F, RenderType.DRAWN.get(0).vertexAlpha(), 1E-3F);
        assertEquals(1F, RenderType.DRAWN.get(0).shaderAlpha());
        // POSITION_TEX carries no colour, so the 0.5 fade can only reach this draw through the
        // shader colour's alpha.
        assertEquals(0.5F, RenderType.DRAWN.get(1).shaderAlpha());
        assertEquals(1F, RenderSystem.getShaderColor()[3], "shader colour put back after the colourless draw");
    }

    @Test
    void scopeClearsStatesAFailedDrawLeftSetUpAndRestoresGlState() {
        GameTestSupport.game();
        List<Object> before = gl();
        // A one-element array lets the clear lambda record that it ran, since a lambda can only
        // capture effectively final locals.
        boolean[] cleared = {false};
        RenderType leaky = new RenderType("leaky", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, false,
                () -> { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(false); }, () -> cleared[0] = true);
        // Inside the scope the render type is set up and never cleared, and a shader and a 0.3
        // shader alpha are left bound, as a draw that failed midway would leave them.
        try (BodyRenderScope ignored = BodyRenderScope.open()) {
            leaky.setupRenderState();
            RenderSystem.setShader(GameRenderer::getRendertypeEntityTranslucentShader);
            GlStateManager._glUseProgram(RenderSystem.getShader().getId());
            RenderSystem.setShaderColor(1F, 1F, 1F, 0.3F);
        }
        assertTrue(cleared[0], "the set-up render type was cleared when the scope closed");
        assertEquals(before, gl());
    }

    @Test
    void failedDrawsBackOffAndWarnOnlyOnceInThirtySeconds() {
        BodyRenderRecovery recovery = new BodyRenderRecovery();
        Object player = new Object();
        // Times are in seconds: after the failure at 0 the player waits 0.1 s, and the second
        // failure at 0.1 still blocks at 0.29, so the wait has grown.
        assertTrue(recovery.ready(player, 0));
        assertTrue(recovery.failed(0), "first failure warns");
        assertFalse(recovery.ready(player, 0.09));
        assertTrue(recovery.ready(player, 0.1));
        assertFalse(recovery.failed(0.1), "no second warning within 30 s");
        assertFalse(recovery.ready(player, 0.29));
        assertTrue(recovery.ready(new Object(), 0.15), "another player starts afresh");
        assertTrue(recovery.ready(player, 1));
        recovery.failed(1);
        assertFalse(recovery.ready(player, 1));
        recovery.clear();
        assertTrue(recovery.ready(player, 1), "retry (F8) drops the backoff");
    }

    /** The GL and render-system state a body draw touches. */
    private static List<Object> gl() {
        // Arrays compare by identity, so the shader colour is turned into a string, and so is the
        // shader, which also copes with null; two snapshots then compare element by element.
        return List.of(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                String.valueOf(RenderSystem.getShader()), Arrays.toString(RenderSystem.getShaderColor()));
    }
}
