// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton that ticks the world and renders frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.List;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Tutorial tutorial = new Tutorial();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private Window window;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (removed()) and opens {@code next} at the 427x240 GUI size; null returns to the game. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next == null) {
            mouseHandler.grabMouse();
        } else {
            mouseHandler.releaseMouse();
            next.init(this, 427, 240);
        }
    }

    /** One client tick: every entity of the level ticks (each followed by EntityTickEvent.Post), then ClientTickEvent.Post. */
    public void tick() {
        if (level != null) {
            level.tickTime();
            for (Entity entity : List.copyOf(level.entitiesForRendering())) {
                if (entity.isRemoved()) continue;
                entity.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: applies the accumulated mouse movement, then renders the level. */
    public void render(float partialTick) {
        getWindow();
        mouseHandler.handleAccumulatedMovement();
        if (level != null && player != null) gameRenderer.renderLevel(partialTick);
    }

    public Window getWindow() {
        if (window == null) window = new Window(854, 480);
        return window;
    }

    /**
     * No overlay ever shows here; Minecraft returns the current one, or null when none is open.
     */
    public Overlay getOverlay() { return null; }
    /**
     * Always true here; Minecraft reports whether the window has focus.
     */
    public boolean isWindowActive() { return true; }
    public Tutorial getTutorial() { return tutorial; }
    /** Stand-in: the connection to the server (the host's integrated server), null while not connected. */
    public ClientPacketListener connection;

    public ClientPacketListener getConnection() { return connection; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
}
