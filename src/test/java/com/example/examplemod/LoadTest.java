// Job 1-2: the mod loads in the stand-in host (configs, mixins, subscribers) and F8 toggles the body for the session.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.example.examplemod.combat.CombatConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.config.ModConfig;

/**
 * Each test boots or reuses the shared game host and checks one part of the mod's start-up through
 * the host's view of containers, config files and key mappings.
 */
class LoadTest {
    @Test
    void bothConfigsRegistered() {
        var configs = GameTestSupport.game().container("examplemod").getConfigs();
        assertEquals(Config.SPEC, configs.get(ModConfig.Type.CLIENT));
        assertEquals(CombatConfig.SPEC, configs.get(ModConfig.Type.SERVER));
    }

    @Test
    void clientConfigWrittenWithDefaults() throws Exception {
        Path file = GameTestSupport.game().gameDir().resolve("config/examplemod-client.toml");
        assertTrue(Files.readString(file).contains("cameraSmoothingSeconds"));
        assertTrue(Config.SPEC.isLoaded());
    }

    @Test
    void mixinsApplied() {
        GameTestSupport.game();
        // The cast to Object stops the compiler from judging the instanceof by Camera's declared
        // types; only the applied mixin gives Camera the interface at run time.
        assertTrue((Object) new Camera() instanceof CameraAccess);
    }

    @Test
    void keyMappingsRegistered() {
        var names = GameTestSupport.game().keyMappings().stream().map(KeyMapping::getName).toList();
        assertTrue(names.contains("key.examplemod.toggle_body") && names.contains("key.examplemod.camera_settings"), names::toString);
    }

    @Test
    void f8TogglesBodyOnClientTick() {
        var game = GameTestSupport.game();
        boolean before = FirstPersonState.sessionEnabled;
        // 297 is the F8 key code; the toggle is read on the client tick, so a tick has to follow
        // each press.
        game.pressKey(297);
        game.tick();
        assertEquals(!before, FirstPersonState.sessionEnabled);
        assertEquals(before ? "First-person body disabled" : "First-person body enabled",
                Minecraft.getInstance().player.messages.getLast());
        // The second press restores the starting state, so later tests see the session as it was.
        game.pressKey(297);
        game.tick();
        assertEquals(before, FirstPersonState.sessionEnabled);
    }
}
