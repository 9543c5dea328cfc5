// Issue 4: the Epic Fight stand-in's two generations select the plugin's hook families, and the bridges resolve on it.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import com.example.examplemod.compat.EpicFightMixinPlugin;
import com.example.examplemod.compat.EpicFightMixinPlugin.Family;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

/**
 * Builds EpicFightMixinPlugin against class files read straight from disk, checks which mixin
 * family and hooks each Epic Fight generation turns on, then boots the game to see the reflective
 * bridges work or stay quiet.
 */
class EpicFightStandInTest {
    /** Reads class bytes from the common module's and one generation's class directories (-Depicfight.classes, %s = module). */
    private static EpicFightMixinPlugin plugin(String generation) {
        // %s is replaced by a module name. The default path is relative to the working directory,
        // and -Depicfight.classes overrides it.
        String pattern = System.getProperty("epicfight.classes", "../stubs/epicfight/%s/target/classes");
        // The generation's directory comes first, so a class present in both it and common is read
        // from the generation.
        List<Path> roots = List.of(Path.of(pattern.formatted(generation)), Path.of(pattern.formatted("common")));
        roots.forEach(root -> assertTrue(Files.isDirectory(root), "build the stand-in first: " + root));
        // The plugin receives a lookup from a dotted class name to a parsed ClassNode. A
        // ClassNotFoundException is how a missing class shows, and a lookup that always throws is
        // what the ABSENT test uses.
        return new EpicFightMixinPlugin(name -> {
            for (Path root : roots) {
                Path file = root.resolve(name.replace('.', '/') + ".class");
                if (!Files.exists(file)) continue;
                try (InputStream in = Files.newInputStream(file)) {
                    ClassNode node = new ClassNode();
                    // Flags 0 parse the whole class, method code included, with nothing skipped.
                    new ClassReader(in).accept(node, 0);
                    return node;
                }
            }
            throw new ClassNotFoundException(name);
        });
    }

    /**
     * Prefixes the mixin package so that each test names only the simple mixin class.
     */
    private static boolean applies(EpicFightMixinPlugin plugin, String target, String mixin) { return plugin.shouldApplyMixin(target, "com.example.examplemod.mixin." + mixin); }

    /** The hooks both generations share: stun, head look, head parts, head mesh, pose safety. */
    private static void sharedHooks(EpicFightMixinPlugin plugin) {
        assertTrue(applies(plugin, "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", "EpicFightStunMixin"), "combat hooks recognised");
        assertTrue(applies(plugin, EpicFightMixinPlugin.HEAD, "EpicFightHeadLookMixin"));
        assertTrue(applies(plugin, "yesman.epicfight.api.client.model.MeshPart", "EpicFightHeadPartsMixin"));
        assertTrue(applies(plugin, "yesman.epicfight.api.client.model.SkinnedMesh", "EpicFightHeadMeshMixin"));
        assertTrue(applies(plugin, "yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer", "EpicFightPoseSafetyMixin"));
    }

    @Test
    void cameraGenerationSelectsTheCameraApiFamily() {
        EpicFightMixinPlugin plugin = plugin("camera");
        assertEquals(Family.CAMERA_API, plugin.family());
        sharedHooks(plugin);
        // Each damage, camera and skill-cast hook comes in a pair, and exactly one of the pair
        // applies per generation; the legacy test below mirrors these assertions.
        assertTrue(applies(plugin, "yesman.epicfight.api.event.impl.VanillaEntityEventHooks", "EpicFightDamageMixin"));
        assertFalse(applies(plugin, "yesman.epicfight.events.EntityEvents", "EpicFightLegacyDamageMixin"));
        assertTrue(applies(plugin, EpicFightMixinPlugin.CAMERA, "EpicFightCameraApiMixin"));
        assertFalse(applies(plugin, EpicFightMixinPlugin.PATCH, "EpicFightCameraReturnMixin"));
        // The vanilla mouse hook is off only for CAMERA_API; it applies under LEGACY and ABSENT.
        assertFalse(applies(plugin, "net.minecraft.client.MouseHandler", "MouseObservationMixin"));
        assertTrue(applies(plugin, "yesman.epicfight.skill.SkillContainer", "EpicFightSkillCastMixin"));
        assertFalse(applies(plugin, "yesman.epicfight.skill.SkillContainer", "EpicFightLegacySkillCastMixin"));
    }

    @Test
    void legacyGenerationSelectsTheLegacyFamily() {
        EpicFightMixinPlugin plugin = plugin("legacy");
        assertEquals(Family.LEGACY, plugin.family());
        sharedHooks(plugin);
        assertFalse(applies(plugin, "yesman.epicfight.api.event.impl.VanillaEntityEventHooks", "EpicFightDamageMixin"));
        assertTrue(applies(plugin, "yesman.epicfight.events.EntityEvents", "EpicFightLegacyDamageMixin"));
        assertFalse(applies(plugin, EpicFightMixinPlugin.CAMERA, "EpicFightCameraApiMixin"));
        assertTrue(applies(plugin, EpicFightMixinPlugin.PATCH, "EpicFightCameraReturnMixin"));
        assertTrue(applies(plugin, "net.minecraft.client.MouseHandler", "MouseObservationMixin"));
        assertTrue(applies(plugin, "yesman.epicfight.skill.SkillContainer", "EpicFightLegacySkillCastMixin"));
        assertFalse(applies(plugin, "yesman.epicfight.skill.SkillContainer", "EpicFightSkillCastMixin"));
    }

    @Test
    void withoutEpicFightTheFamilyIsAbsent() {
        EpicFightMixinPlugin plugin = new EpicFightMixinPlugin(name -> { throw new ClassNotFoundException(name); });
        assertEquals(Family.ABSENT, plugin.family());
        // With no Epic Fight classes none of its hooks apply, but the vanilla mouse hook still
        // does.
        assertFalse(applies(plugin, "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", "EpicFightStunMixin"));
        assertTrue(applies(plugin, "net.minecraft.client.MouseHandler", "MouseObservationMixin"));
    }

    /** In the booted game: with the stand-in on the class path the bridges resolve; without it they stay silent. */
    @Test @Tag("camera") @Tag("legacy") @Tag("absent")
    void bridgesResolveOnTheStandInAndStaySilentWithoutIt() throws Exception {
        GameTestSupport.game();
        LocalPlayer player = Minecraft.getInstance().player;
        // stderr is captured with autoflush so that any warning the bridges print lands in log.
        // The finally block restores the real stream even when an assertion fails.
        PrintStream err = System.err; ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The three tags let this one test run in each setup; whether the epicfight mod loaded
            // picks which outcome it expects.
            if (!ModList.get().isLoaded("epicfight")) {
                assertNull(EpicFightMotionReflection.state(player));
                assertNull(EpicFightReflection.sampleHead(player, 0F));
                assertTrue(SkillPresentation.entries().isEmpty());
            } else {
                // Reflection keeps this class free of any link-time reference to Epic Fight types,
                // so it still loads in the run without Epic Fight.
                Object patch = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities")
                        .getMethod("getEntityPatch", Entity.class, Class.class).invoke(null, player, Object.class);
                Method battleMode = patch.getClass().getMethod("setBattleMode", boolean.class);
                // Battle mode is switched on for the checks and off again in finally, so later
                // tests in the same game find it off.
                battleMode.invoke(patch, true);
                try {
                    assertNotNull(EpicFightMotionReflection.state(player));
                    assertNotNull(EpicFightReflection.sampleHead(player, 0F));
                    // The skill entries must come back in exactly this order, including the one
                    // outside the epicfight namespace.
                    assertEquals(List.of("epicfight:guard", "epicfight:roll", "efn:spin_dodge"),
                            SkillPresentation.entries().stream().map(SkillPresentation.Entry::id).toList());
                } finally { battleMode.invoke(patch, false); }
            }
        } finally { System.setErr(err); }
        // The supplier builds the full log text only when the assertion fails.
        assertFalse(log.toString().contains("WARN"), log::toString);
    }
}
