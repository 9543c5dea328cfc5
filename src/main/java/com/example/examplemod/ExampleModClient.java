/*
 * Client-side event wiring: registers two key mappings and a resource reload hook, migrates camera
 * settings at setup and registers the config screen. Each client tick updates vehicle turning,
 * opens settings for each F9 press and flips the session toggle for each F8 press. The local
 * player's own tick triggers a camera capture, and the camera-angle handler runs at LOWEST
 * priority, so it runs after other listeners.
 */
package com.example.examplemod;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "examplemod", value = Dist.CLIENT)
public final class ExampleModClient {
    /**
     * GLFW key codes are used as default bindings.
     */
    private static final KeyMapping TOGGLE = new KeyMapping("key.examplemod.toggle_body",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, "key.categories.examplemod");
    private static final KeyMapping SETTINGS = new KeyMapping("key.examplemod.camera_settings",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, "key.categories.examplemod");

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The cast makes the lambda a ResourceManagerReloadListener, so invalidation runs after
        // each client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> SkillPresentation.invalidate());
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
        event.register(SETTINGS);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Runs later on the main thread; a migration or save failure is only logged, so setup
        // continues.
        event.enqueueWork(() -> {
            try {
                CameraOptions.migrateRc3Defaults();
                Config.SPEC.save();
            } catch (RuntimeException error) {
                ExampleMod.LOGGER.warn("Camera settings migration could not be saved; live settings remain usable", error);
            }
        });
        // orElseThrow fails setup if the mod container is missing; the factory opens the settings
        // screen on top of the parent screen.
        ModList.get().getModContainerById("examplemod").orElseThrow().registerExtensionPoint(
                IConfigScreenFactory.class, (container, parent) -> new CameraSettingsScreen(parent));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        AttackTurningController.tickVehicle();
        while (SETTINGS.consumeClick()) Minecraft.getInstance().setScreen(new CameraSettingsScreen(Minecraft.getInstance().screen));
        // Each queued press flips the toggle once, so two presses in one tick leave it unchanged.
        // Every flip resets the camera controller and retries the render handler.
        while (TOGGLE.consumeClick()) {
            FirstPersonState.sessionEnabled = !FirstPersonState.sessionEnabled;
            CameraController.reset();
            FirstPersonRenderHandler.retry();
            // Sent only when a player exists; true shows it on the action bar instead of in chat.
            if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.displayClientMessage(
                    Component.translatable(FirstPersonState.sessionEnabled ? "message.examplemod.enabled"
                            : "message.examplemod.disabled"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        CameraController.compute(event);
    }


    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterPlayerTick(EntityTickEvent.Post event) {
        // Compares by identity with the local player, so other entities' ticks are ignored.
        if (event.getEntity() == Minecraft.getInstance().player) CameraController.captureTick();
    }
}
