/*
 * Connects to the optional Epic Fight mod entirely through reflection, so this mod runs whether or
 * not Epic Fight is installed. bridge() resolves every needed method once, and only if the mod
 * list reports "epicfight" as loaded. sampleHead has Epic Fight pose the player's armature for the
 * partial tick. It then combines a root pose stack, the head joint's bound transform and its
 * inverse bind matrix into an eye point and rotations. renderBody hands body drawing to Epic Fight
 * inside a LocalPoseSafety scope. A lookup failure, or a failure in hasAnimatedBody, turns the
 * bridge off for the session; failures in the other two do not.
 */
package com.example.examplemod;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EpicFightReflection
{
    /**
     * eye is the local eye point carried through the root pose and the bound transform, and
     * rotation comes from CameraMath.headTransform. rigRotation is the bound times the inverse
     * bind, with no root. rootPose is a copy of the root matrix, bindEye is the local eye taken
     * back into bind space, and rigEye is the local eye through the bound transform alone.
     */
    public record HeadSample(Vector3f eye, Quaternionf rotation, Quaternionf rigRotation, Matrix4f rootPose, Vector3f bindEye, Vector3f rigEye)
    {
        /**
         * Both rootPose and bindEye are copied first because JOML's mul and transformPosition
         * change the object they are called on, and this record's values must stay as sampled.
         */
        public Vector3f neutralEye(Matrix4f neutralSkin)
        {
            // Rebuilds the eye from the bind-space point through a caller-supplied skin instead of
            // the sampled pose, using the same root matrix.
            return new Matrix4f(rootPose).mul(neutralSkin).transformPosition(new Vector3f(bindEye));
        }
    }

    /**
     * Set on the first bridge() call whether Epic Fight is present or not, so the mod-list query
     * and lookups run at most once; disable sets it too, so a dropped bridge is never rebuilt.
     */
    private static boolean checked;
    private static Bridge bridge;
    /**
     * A System.nanoTime deadline; sample failures before it are not logged.
     */
    private static long nextPoseWarning;

    /**
     * Returns null when Epic Fight is absent or any class or method lookup failed; every such
     * failure goes through disable.
     */
    private static Bridge bridge()
    {
        if (!checked)
        {
            checked = true;
            if (ModList.get().isLoaded("epicfight"))
            {
                try
                {
                    bridge = new Bridge();
                    ExampleMod.LOGGER.info("Optional Epic Fight head/body bridge initialized");
                }
                catch (ReflectiveOperationException | LinkageError | RuntimeException error) { disable(error); }
            }
        }
        return bridge;
    }

    /**
     * True only when Bridge.patch accepts the player's patch. Unlike sampleHead, a failure here
     * disables the bridge for the rest of the session.
     */
    public static boolean hasAnimatedBody(LocalPlayer player)
    {
        Bridge b = bridge();
        if (b == null) return false;
        try { return b.patch(player) != null; }
        catch (ReflectiveOperationException | LinkageError | RuntimeException error)
        {
            disable(error);
            return false;
        }
    }

    /**
     * Returns null when there is no bridge, accepted patch, head joint or Epic Fight renderer, or
     * when the eye or rotation is not finite.
     */
    public static HeadSample sampleHead(LocalPlayer player, float partial)
    {
        Bridge b = bridge();
        if (b == null) return null;
        try
        {
            Object patch = b.patch(player);
            if (patch == null) return null;
            Object armature = b.getArmature.invoke(patch);
            // The joint name comes from AnimatedEyeAnchor, derived from the armature's string
            // form.
            Object head = b.searchJoint.invoke(armature, AnimatedEyeAnchor.jointName(armature.toString()));
            if (head == null) return null;

            Object engine = b.engine.invoke(null);
            if (!(boolean) b.hasRenderer.invoke(engine, player)) return null;
            Object renderer = b.getRenderer.invoke(engine, player);
            Object animator = b.getAnimator.invoke(patch);
            Object pose = b.getPose.invoke(animator, partial);
            // Joint transforms for this pose and partial are pushed into the renderer before the
            // head's bound transform is read below.
            b.setJointTransforms.invoke(renderer, patch, armature, pose, partial);
            Matrix4f bound = b.matrix(b.getBound.invoke(armature, pose, head));
            // Both matrices are JOML copies, so later mul calls on them do not touch Epic Fight's
            // objects.
            Matrix4f inverseBind = b.matrix(b.getToOrigin.invoke(head));

            // The root stack starts at identity, takes the vanilla renderer's render offset, then
            // Epic Fight's own mulPoseStack for the player.
            PoseStack root = new PoseStack();
            var offset = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player).getRenderOffset(player, partial);
            root.translate(offset.x, offset.y, offset.z);
            b.mulPose.invoke(renderer, root, armature, player, patch, partial);
            Matrix4f transform = CameraMath.headTransform(root.last().pose(), bound, inverseBind);
            Vector3f localEye = AnimatedEyeAnchor.localEye(inverseBind, AnimatedEyeAnchor.mapping(armature.toString()), Config.EYE_HEIGHT.get().floatValue(), Config.EYE_FORWARD.get().floatValue());
            Vector3f eye = AnimatedEyeAnchor.position(root.last().pose(), bound, localEye);
            // Inverting a copy of the inverse bind gives the bind matrix, which moves the local
            // eye into bind space; inverseBind itself is left unchanged.
            Vector3f bindEye = new Matrix4f(inverseBind).invert().transformPosition(new Vector3f(localEye));
            Quaternionf rotation = transform.getUnnormalizedRotation(new Quaternionf()).normalize();
            // lengthSquared is not finite if any quaternion component is NaN or infinite.
            if (!CameraMath.finite(eye) || !Float.isFinite(rotation.lengthSquared())) return null;
            // Leaves out the root pose, so this is only the joint's change from its bind pose;
            // when the pose equals the bind pose, bound times inverseBind is identity and
            // rigRotation is the identity quaternion.
            Quaternionf rigRotation = new Matrix4f(bound).mul(inverseBind).getUnnormalizedRotation(new Quaternionf()).normalize();
            // The PoseStack's last matrix is copied so the sample does not share the stack's
            // mutable state.
            return new HeadSample(eye, rotation, rigRotation, new Matrix4f(root.last().pose()),
                    bindEye, new Matrix4f(bound).transformPosition(new Vector3f(localEye)));
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException error)
        {
            // A failed sample does not disable the bridge; warn at most once
            // every 30 seconds and skip this frame.
            long now = System.nanoTime();
            if (now >= nextPoseWarning)
            {
                nextPoseWarning = now + 30_000_000_000L;
                ExampleMod.LOGGER.warn("Animated head sample unavailable; keeping the bridge for the next valid frame", error);
            }
            return null;
        }
    }

    /**
     * Returns false when nothing was drawn because the bridge, an accepted patch or an Epic Fight
     * renderer is missing; returns true once Epic Fight has rendered.
     */
    public static boolean renderBody(LocalPlayer player, EntityRenderer<?> vanillaRenderer, MultiBufferSource buffers, PoseStack stack, int light, float partial)
    {
        Bridge b = bridge();
        if (b == null) return false;
        try
        {
            Object patch = b.patch(player);
            if (patch == null) return false;
            Object engine = b.engine.invoke(null);
            if (!(boolean) b.hasRenderer.invoke(engine, player)) return false;
            Object armature = b.getArmature.invoke(patch);
            // rotLerp takes the short way round: yBodyRotO 350, yBodyRot 10 and partial 0.5 give
            // 360, which is the same as 0, rather than 180.
            float bodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
            // The time argument is in seconds, from ticks of 0.05 s: tickCount 21 and partial 0.5
            // give (20.5) * 0.05 = 1.025. Try-with-resources closes the scope even when render
            // throws.
            try (LocalPoseSafety safety = LocalPoseSafety.open(player, armature,
                    (player.tickCount - 1 + partial) * 0.05, player.getYRot() - bodyYaw))
            {
                b.render.invoke(engine, player, patch, vanillaRenderer, buffers, stack, light, partial);
            }
            return true;
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException error)
        {
            // Rethrow instead of falling back to vanilla rendering; the bridge
            // itself is kept.
            Throwable cause = error instanceof InvocationTargetException wrapped ? wrapped.getCause() : error;
            throw new IllegalStateException("Epic Fight body renderer failed; head-pose bridge retained", cause);
        }
    }

    /**
     * After this, bridge() returns null for good; no retry is made.
     */
    private static void disable(Throwable error)
    {
        bridge = null;
        checked = true;
        ExampleMod.LOGGER.warn("Epic Fight integration unavailable; keeping standard head tracking", error);
    }

    private EpicFightReflection() {}

    /**
     * Classes are loaded with initialize set to false from this mod's class loader, so Epic
     * Fight's static initializers do not run during lookup. getMethod finds only public methods,
     * and any missing name or signature throws, which bridge() turns into disable.
     */
    private static final class Bridge
    {
        final Class<?> patchType;
        final Method getPatch, overrideRender, isEpicFightMode, getArmature, getAnimator;
        final Method getPose, searchJoint, getBound, getToOrigin, exportMatrix;
        final Method engine, hasRenderer, getRenderer, render, mulPose, setJointTransforms;

        Bridge() throws ReflectiveOperationException
        {
            ClassLoader loader = EpicFightReflection.class.getClassLoader();
            patchType = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, loader);
            Class<?> playerPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch", false, loader);
            Class<?> capabilities = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities", false, loader);
            Class<?> animator = Class.forName("yesman.epicfight.api.animation.Animator", false, loader);
            Class<?> armature = Class.forName("yesman.epicfight.api.model.Armature", false, loader);
            Class<?> joint = Class.forName("yesman.epicfight.api.animation.Joint", false, loader);
            Class<?> pose = Class.forName("yesman.epicfight.api.animation.Pose", false, loader);
            Class<?> matrix = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f", false, loader);
            Class<?> engineType = Class.forName("yesman.epicfight.client.events.engine.RenderEngine", false, loader);
            Class<?> rendererType = Class.forName("yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer", false, loader);

            getPatch = capabilities.getMethod("getEntityPatch", Entity.class, Class.class);
            overrideRender = patchType.getMethod("overrideRender");
            isEpicFightMode = playerPatch.getMethod("isEpicFightMode");
            getArmature = patchType.getMethod("getArmature");
            getAnimator = patchType.getMethod("getAnimator");
            getPose = animator.getMethod("getPose", float.class);
            searchJoint = armature.getMethod("searchJointByName", String.class);
            getBound = armature.getMethod("getBoundTransformFor", pose, joint);
            getToOrigin = joint.getMethod("getToOrigin");
            exportMatrix = matrix.getMethod("exportToMojangMatrix", matrix);
            engine = engineType.getMethod("getInstance");
            hasRenderer = engineType.getMethod("hasRendererFor", Entity.class);
            getRenderer = engineType.getMethod("getEntityRenderer", Entity.class);
            render = engineType.getMethod("renderEntityArmatureModel", LivingEntity.class, patchType, EntityRenderer.class, MultiBufferSource.class, PoseStack.class, int.class, float.class);
            mulPose = rendererType.getMethod("mulPoseStack", PoseStack.class, armature, LivingEntity.class, patchType, float.class);
            setJointTransforms = rendererType.getMethod("setJointTransforms", patchType, armature, pose, float.class);
        }

        /**
         * Accepts a patch only in Epic Fight mode, with render override on, or while the player is
         * riding something; otherwise returns null. The || stops early, so overrideRender is
         * called only when Epic Fight mode is off.
         */
        Object patch(LocalPlayer player) throws ReflectiveOperationException
        {
            Object patch = getPatch.invoke(null, player, patchType);
            return patch != null && ((boolean) isEpicFightMode.invoke(patch) || (boolean) overrideRender.invoke(patch) || player.isPassenger())
                    ? patch : null;
        }

        /**
         * Exports through the static exportToMojangMatrix and copies the result, so callers can
         * change it without touching the exported object.
         */
        Matrix4f matrix(Object matrix) throws ReflectiveOperationException
        {
            return new Matrix4f((Matrix4f) exportMatrix.invoke(null, matrix));
        }
    }
}
