/*
 * Decides for each compatibility mixin whether it should be applied, by reading Epic Fight class
 * bytecode and checking method names and descriptors. Combat mixins depend on a lazily cached
 * combat-hook check, which uses CombatHookSignatures. Camera and head mixins depend on a lazily
 * cached `Family` classification. Other mixins check their own target class. Any class that cannot
 * be read counts as absent, so a mismatch turns a mixin off instead of failing at load.
 */
package com.example.examplemod.compat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Applies Epic Fight compatibility mixins only when their verified target methods are present. */
public final class EpicFightMixinPlugin implements IMixinConfigPlugin {
    public static final String PATCH = "yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch";
    public static final String HEAD = "yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch";
    public static final String CAMERA = "yesman.epicfight.api.client.camera.EpicFightCameraAPI";
    public static final String POSE = "(Lyesman/epicfight/api/animation/types/DynamicAnimation;Lyesman/epicfight/api/animation/Pose;FF)V";

    public enum Family { ABSENT, LEGACY, CAMERA_API, UNSUPPORTED }

    /**
     * Source of class trees; tests can pass their own reader in place of the Mixin bytecode
     * provider.
     */
    @FunctionalInterface public interface Bytecode { ClassNode read(String name) throws Exception; }
    private final Bytecode bytecode;
    /**
     * Null until `family()` first runs; `headHook` is set in that same call.
     */
    private Family family;
    private boolean headHook;
    /**
     * Boxed so that null can mean "not yet computed", as distinct from a cached false.
     */
    private Boolean combatHooks;

    /**
     * The result is computed once and cached. The stun check runs first and short-circuits. The
     * legacy damage class is read only when the modern damage hook is missing.
     */
    private boolean combatHooks() {
        if (combatHooks != null) {
            return combatHooks;
        }
        ClassNode patch = read(CombatHookSignatures.PATCH);
        combatHooks = CombatHookSignatures.stun(patch)
                && (CombatHookSignatures.modern(read(CombatHookSignatures.MODERN))
                || CombatHookSignatures.legacy(read(CombatHookSignatures.LEGACY)));
        // A null patch means Epic Fight's class could not be read, so a false result is logged
        // only when Epic Fight is present but its hooks do not match.
        if (patch != null && !combatHooks) {
            org.slf4j.LoggerFactory.getLogger("examplemod")
                    .error("Unrecognized Epic Fight combat hooks; Smart interruption cannot run. Original combat behavior retained.");
        }
        return combatHooks;
    }
    public EpicFightMixinPlugin() {
        // The default constructor reads classes through the running Mixin service's bytecode
        // provider.
        this(name -> MixinService.getService().getBytecodeProvider().getClassNode(name));
    }
    public EpicFightMixinPlugin(Bytecode bytecode) { this.bytecode = bytecode; }

    /**
     * Returns null when the class is not found, without logging; any other read error is logged as
     * a warning and also gives null.
     */
    private ClassNode read(String name) {
        try { return bytecode.read(name); }
        catch (ClassNotFoundException absent) { return null; }
        catch (Exception error) { org.slf4j.LoggerFactory.getLogger("examplemod").warn("Cannot inspect optional Epic Fight hook {}", name, error); return null; }
    }

    /**
     * Null-tolerant, so callers can pass `read(...)` results directly; a missing class simply
     * fails the check.
     */
    public static boolean has(ClassNode type, String method, String descriptor) {
        return type != null && type.methods.stream().anyMatch(m -> m.name.equals(method) && m.desc.equals(descriptor));
    }

    public Family family() {
        if (family != null) {
            return family;
        }
        ClassNode patch = read(PATCH);
        ClassNode camera = read(CAMERA);
        // `has` is false for a null camera, so `camera.fields` is only reached when the class was
        // read. All three methods plus the int `fpvLerpTick` field must be present.
        boolean modern = has(camera, "fixFpvRotation", "(FFI)V")
                && has(camera, "turnCamera", "(DD)Z")
                && has(camera, "postClientTick", "()V")
                && camera.fields.stream().anyMatch(f -> f.name.equals("fpvLerpTick") && f.desc.equals("I"));
        // Example: a camera class is present but lacks `turnCamera`, which gives UNSUPPORTED. With
        // no camera class and a patch that has `fixFpvRotation(FF)V`, the result is LEGACY. With
        // neither class, it is ABSENT.
        family = modern ? Family.CAMERA_API
                : camera != null ? Family.UNSUPPORTED
                : has(patch, "fixFpvRotation", "(FF)V") ? Family.LEGACY
                : patch == null ? Family.ABSENT : Family.UNSUPPORTED;
        // Checked for every family, including ABSENT; `EpicFightHeadLookMixin` uses this value
        // directly.
        headHook = has(read(HEAD), "poseTick", POSE);
        // A present but unmatched family is reported as an error. So is any present family without
        // the head hook.
        if (family == Family.UNSUPPORTED || (family != Family.ABSENT && !headHook)) {
            org.slf4j.LoggerFactory.getLogger("examplemod").error(
                    "Unrecognized Epic Fight camera hooks: {}. Version-specific hooks will be skipped to avoid a startup crash; live-look/head isolation may be unavailable. See the camera mod compatibility report.", family);
        } else {
            org.slf4j.LoggerFactory.getLogger("examplemod").info("Epic Fight camera hook family: {}", family);
        }
        return family;
    }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matching uses the simple class name, so the mixin package does not affect the result.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        if (simple.equals("EpicFightStunMixin")) {
            return combatHooks();
        }
        if (simple.equals("EpicFightDamageMixin")) {
            // The modern damage mixin also requires its own target class to carry the modern hook.
            return combatHooks() && CombatHookSignatures.modern(read(targetClassName));
        }
        if (simple.equals("EpicFightLegacyDamageMixin")) {
            // The legacy damage mixin is skipped whenever the modern hook class matches, so at
            // most one damage mixin applies.
            return combatHooks()
                    && !CombatHookSignatures.modern(read(CombatHookSignatures.MODERN))
                    && CombatHookSignatures.legacy(read(targetClassName));
        }
        // Calling `family()` here also fills `headHook` before the switch reads it.
        Family selected = family();
        return switch (simple) {
            case "EpicFightCameraApiMixin" -> selected == Family.CAMERA_API;
            case "EpicFightCameraReturnMixin" -> selected == Family.LEGACY;
            // The mouse mixin also applies when Epic Fight's camera classes are absent entirely.
            case "MouseObservationMixin" -> selected == Family.LEGACY || selected == Family.ABSENT;
            case "EpicFightHeadLookMixin" -> headHook;
            case "EpicFightHeadMeshMixin" -> has(read(targetClassName), "draw", "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFILyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V")
                    && has(read(targetClassName), "drawPosed", "(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFILyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V");
            case "EpicFightHeadPartsMixin" -> has(read(targetClassName), "isHidden", "()Z");
            case "EpicFightPoseSafetyMixin" -> has(read(targetClassName), "setArmaturePose", "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/model/Armature;F)V")
                    && has(read(targetClassName), "mulPoseStack", "(Lcom/mojang/blaze3d/vertex/PoseStack;Lyesman/epicfight/api/model/Armature;Lnet/minecraft/world/entity/LivingEntity;Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;F)V");
            case "EpicFightSkillCastMixin" -> has(read(targetClassName), "sendCastRequest", "(Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;Lyesman/epicfight/client/events/engine/ControlEngine;)Lyesman/epicfight/api/event/types/player/SkillCastEvent;");
            case "EpicFightLegacySkillCastMixin" -> has(read(targetClassName), "sendCastRequest", "(Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;Lyesman/epicfight/client/events/engine/ControlEngine;)Lyesman/epicfight/api/neoevent/playerpatch/SkillCastEvent;");
            case "EpicFightArrowMixin" -> has(read(targetClassName), "renderLayer", "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/layers/StuckInBodyLayer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V");
            case "EpicFightArmorMixin" -> has(read(targetClassName), "renderLayer", "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V");
            // Mixins not listed here are always applied.
            default -> true;
        };
    }
    @Override public void onLoad(String mixinPackage) { }
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) { }
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }
}
