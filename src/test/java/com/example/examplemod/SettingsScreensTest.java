// Jobs 3-6: F9 / the mod list open the settings; the three screens driven by clicks, keys and the wheel as the game
// dispatches them; every change saved at once; presets, slider rounding, paging and scroll bounds; the migration.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Drives the settings screens through the same mouse, key and wheel entry points the game uses.
 * Results are read back from widgets, rendered text, config values and the saved file.
 */
class SettingsScreensTest {
    @AfterEach
    void restore() {
        // Closing the screen, resetting the options and saving the spec puts both memory and the
        // file on disk back at defaults, since the next test reads the file.
        Minecraft.getInstance().setScreen(null);
        CameraOptions.reset();
        Config.SPEC.save();
    }

    @Test
    void cameraSettingsScreen() throws Exception {
        var game = GameTestSupport.game();
        Minecraft.getInstance().setScreen(null);
        // 298 is the F9 key code, handled on the client tick that follows.
        game.pressKey(298);
        game.tick();
        assertInstanceOf(CameraSettingsScreen.class, screen());
        click("Unhinged");
        assertEquals("● Unhinged", widget("Unhinged").getMessage().getString());
        // Each change is saved straight away, so the file already holds it.
        assertTrue(file().contains("extremeMotionProtection = false"));
        click("Custom");
        click("Control");
        assertTrue(texts().contains("Committed Attack Interruption: Server unavailable"));
        assertFalse(widget("Committed Attack Interruption").active);
        click("Next");
        // The limited speed slider stays inactive while the turn mode is not limited, so the
        // screen refuses the click. Two clicks on Attack turning then cycle the mode to LIMITED,
        // after which the slider is active.
        assertFalse(click("Limited turn maximum speed"));
        click("Previous");
        click("Attack turning");
        click("Attack turning");
        assertEquals(TurnMath.Mode.LIMITED, Config.TURN_MODE.get());
        click("Next");
        assertTrue(widget("Limited turn maximum speed").active);
        click("Done");
        assertNull(screen());
        ModContainer mod = game.container("examplemod");
        // The mod list path: the container's config screen factory builds the same screen, here
        // with a null parent.
        Screen fromModList = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
        assertInstanceOf(CameraSettingsScreen.class, fromModList);
    }

    @Test
    void presetDetection() {
        // Headwear takes no part in preset detection, and applying a preset leaves it as set: the
        // preset stays PROTECTION after headwear changes, and headwear stays VISIBLE after apply.
        assertEquals(CameraOptions.Preset.PROTECTION, CameraOptions.currentPreset());
        Config.HEADWEAR.set(Config.Headwear.VISIBLE);
        assertEquals(CameraOptions.Preset.PROTECTION, CameraOptions.currentPreset());
        Config.EXTREME.set(false);
        assertEquals(CameraOptions.Preset.UNHINGED, CameraOptions.currentPreset());
        Config.FOLLOW.set(0.5);
        assertEquals(CameraOptions.Preset.CUSTOM, CameraOptions.currentPreset());
        CameraOptions.apply(CameraOptions.Preset.PROTECTION);
        assertEquals(CameraOptions.Preset.PROTECTION, CameraOptions.currentPreset());
        assertEquals(Config.Headwear.VISIBLE, Config.HEADWEAR.get());
    }

    @Test
    void sliderRoundsShowsUnitsAndSavesOnRelease() throws Exception {
        open();
        click("Custom");
        assertEquals("Camera Height Offset: +0.157 blocks", widget("Camera Height Offset").getMessage().getString());
        click("Next");
        click("Next");
        assertEquals("Animation follow strength: 100%", widget("Animation follow strength").getMessage().getString());
        AbstractWidget slider = widget("Animation smoothness");
        // The pointer is placed as if the slider spans 0 to 0.2 across its width, less 4 pixels of
        // padding on each side, so 0.1234 lands about 62% along; the value is then rounded to
        // 0.123.
        double x = slider.getX() + 4 + 0.1234 / 0.2 * (slider.getWidth() - 8), y = slider.getY() + 10;
        screen().mouseClicked(slider.getX() + 4, y, 0);
        screen().mouseDragged(x, y, 0, x - slider.getX() - 4, 0);
        assertEquals(0.123, Config.COMFORT.get());
        assertEquals("Animation smoothness: 123 ms", slider.getMessage().getString());
        // While the drag is held the file keeps the old value; only the release at the next step
        // writes 0.123.
        assertTrue(file().contains("animationSmoothingSeconds = 0.065"));
        screen().mouseReleased(x, y, 0);
        assertTrue(file().contains("animationSmoothingSeconds = 0.123"));
        assertTrue(texts().contains("Custom"));
    }

    @Test
    void pagingStopsAtBothEnds() {
        open();
        click("Custom");
        assertFalse(widget("Previous").active);
        int pages = 1;
        // Counting starts at the first page, so six means five clicks on Next before it went
        // inactive.
        while (widget("Next").active) { click("Next"); pages++; }
        assertEquals(6, pages);
        assertTrue(texts().contains("6 / 6"));
        // On the last page Next is inactive, so the click is refused and the page label stays.
        assertFalse(click("Next"));
        assertTrue(texts().contains("6 / 6"));
    }

    @Test
    void protectionScreenScrollsWithinItsBand() throws Exception {
        open();
        click("Follow Animation");
        click("Protection");
        assertInstanceOf(MotionSicknessScreen.class, screen());
        // The last row starts scrolled out of view, so it is found with any, which unlike widget
        // ignores visibility.
        AbstractWidget first = widget("Reduce Combo Spins"), last = any("Cumulative spin threshold");
        assertFalse(last.visible);
        for (int i = 0; i < 3; i++) screen().keyPressed(267, 0, 0);
        settle();
        // Three key presses carry the list to its end: after settling, the first row sits 158
        // pixels above its resting y of 77.
        assertEquals(77 - 158, first.getY());
        assertTrue(last.visible && !first.visible);
        assertEquals("Maximum animation speed: 1440 deg/s", widget("Maximum animation speed").getMessage().getString());
        assertEquals("Extreme motion threshold: 1.00x", any("Extreme motion threshold").getMessage().getString());
        // A wheel scroll of 10 upward brings the list back, and it stops with the first row at 77,
        // its top bound.
        assertTrue(screen().mouseScrolled(200, 100, 0, 10));
        settle();
        assertEquals(77, first.getY());
        click("Extreme motion protection");
        assertTrue(texts().contains("Extreme motion protection is off"));
        assertTrue(file().contains("extremeMotionProtection = false"));
        click("Reset protection");
        assertTrue(Config.EXTREME.get());
        assertEquals(AnimationCameraMotion.RollSkillMode.FOLLOW_ANIMATION, Config.ROLL_SKILL.get());
        // The protection screen was opened from the camera settings screen, and Done returns to
        // it.
        click("Done");
        assertInstanceOf(CameraSettingsScreen.class, screen());
    }

    /** Runs with Epic Fight (the registry's skills) and without it (the footer saying the registry is unavailable). */
    @Test @Tag("camera") @Tag("absent")
    void skillScreen() {
        open();
        click("Per Skill Camera & Body");
        // The check holds both ways: the footer appears exactly when the registry yields no
        // skills.
        assertEquals(SkillPresentation.entries().isEmpty(), texts().contains("Epic Fight skill registry is unavailable here."));
        click("Find a skill");
        // Even a query matching no known skill leaves the other-addons section and the row for
        // unlisted skills on screen.
        for (char c : "zzz".toCharArray()) screen().charTyped(c, 0);
        assertTrue(texts().containsAll(List.of("zzz", "Other addons", "Unlisted / Addon Skills")));
        click("Camera");
        click("Camera");
        click("Body");
        assertEquals("Camera: Stabilized", widget("Camera").getMessage().getString());
        // The edited row is the catch-all, stored as "*"; two Camera clicks reached STABILIZED and
        // the Body click turned the third field false.
        assertEquals(List.of("*|STABILIZED|false"), Config.SKILL_POLICIES.get());
        click("Camera");
        // A further Camera click moves the catch-all back, so an unlisted skill resolves to the
        // DEFAULT camera with the body flag still false.
        assertEquals(new SkillCameraPolicy.Choice(SkillCameraPolicy.Camera.DEFAULT, false), SkillCameraPolicy.choice("addon:skill"));
        click("Reset skill defaults");
        assertEquals(List.of(), Config.SKILL_POLICIES.get());
    }

    @Test
    void oldFileMigratedAtSetup() throws Exception {
        var game = GameTestSupport.game();
        Path path = Config.SPEC.file();
        // A revision 4 file with an old height and two entries under the old skillPresentation
        // key; the setup event's enqueued work migrates it to revision 5.
        Files.writeString(path, "settingsRevision = 4\ncameraHeightOffset = 0.055\n"
                + "skillPresentation = [\"*|FOLLOW_ANIMATION|false\", \"epicfight:roll|SIDEWAYS|true\"]\n");
        Config.SPEC.load(path);
        game.postModBus(new FMLClientSetupEvent()).runEnqueuedWork();
        assertEquals(5, Config.REVISION.get());
        assertEquals(0.157, Config.HEIGHT_OFFSET.get());
        // Only the catch-all survives: SIDEWAYS is not a camera value the policy accepts, so the
        // roll entry is dropped.
        assertEquals(List.of("*|FOLLOW_ANIMATION|false"), Config.SKILL_POLICIES.get());
        assertTrue(file().contains("settingsRevision = 5"));
    }

    private static Screen screen() { return Minecraft.getInstance().screen; }

    private static void open() {
        GameTestSupport.game();
        Minecraft.getInstance().setScreen(new CameraSettingsScreen(null));
    }

    private static String file() throws Exception { return Files.readString(Config.SPEC.file()); }

    /**
     * Renders one frame with the pointer at -1, -1, off every widget, and returns the strings
     * drawn; widget calls it first so visibility and positions are fresh.
     */
    private static List<String> texts() {
        GuiGraphics graphics = new GuiGraphics();
        screen().render(graphics, -1, -1, 1f);
        return graphics.texts();
    }

    /** Frames 100 ms apart until the protection screen's eased scroll reaches its target. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            texts();
            Thread.sleep(100);
        }
    }

    private static AbstractWidget any(String label) {
        return screen().children().stream().map(c -> (AbstractWidget) c)
                .filter(w -> w.getMessage().getString().replaceFirst("^[●○] ", "").startsWith(label)).findFirst().orElseThrow();
    }

    static AbstractWidget widget(String label) {
        texts();
        return screen().children().stream().map(c -> (AbstractWidget) c).filter(w -> w.visible)
                .filter(w -> w.getMessage().getString().replaceFirst("^[●○] ", "").startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("no visible widget " + label));
    }

    /** A left click at the widget's centre, as the game dispatches it; whether the screen took it. */
    static boolean click(String label) {
        AbstractWidget widget = widget(label);
        double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
        boolean handled = screen().mouseClicked(x, y, 0);
        // A click such as Done can close the screen, so the release goes only to a screen that is
        // still open.
        if (screen() != null) screen().mouseReleased(x, y, 0);
        return handled;
    }
}
