/*
 * Registers verbs that drive the mod's settings screens the way the game's input would reach them.
 * Widgets are found by label after settle has rendered frames until the layout stops moving. Click
 * and drag snapshot examplemod-client.toml before acting and report which keys changed, so they
 * show whether a change is written at once, while dragging, or on release. Restart and file work
 * on the config files themselves: restart reloads every config and reruns client setup, and file
 * edits or prints one key.
 */
package com.example.examplemod.example;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.example.examplemod.CameraOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.game.GameHost;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The settings screens' verbs: open by the mod list's button, print the screen, click a widget by its label, drag
 * a slider, type, scroll, restart (configs read back from their files, client setup run again), and read or
 * write one value of examplemod-client.toml. Input goes to the open screen as the game dispatches it.
 */
final class ScreenVerbs {
    private ScreenVerbs() {}

    static void register(Map<String, SessionScript.Verb> verbs) {
        verbs.put("modlist", (game, words) -> {
            ModContainer mod = game.container("examplemod");
            Minecraft mc = Minecraft.getInstance();
            // The screen comes from the container's IConfigScreenFactory with the currently open
            // screen as its parent; orElseThrow fails if the mod has none.
            mc.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, mc.screen));
            System.out.println("  screen=" + mc.screen.getTitle().getString());
        });
        verbs.put("screen", (game, words) -> print(screen()));
        verbs.put("click", (game, words) -> {
            AbstractWidget widget = find(rest(words, 1, words.length));
            // The click lands at the widget's centre.
            double x = widget.getX() + widget.getWidth() / 2.0, y = widget.getY() + widget.getHeight() / 2.0;
            Map<String, Object> before = file(game);
            boolean handled = screen().mouseClicked(x, y, 0);
            Screen now = Minecraft.getInstance().screen;
            // The release goes to whichever screen is open after the click, since the click may
            // close or replace the screen; with no screen open, none is sent.
            if (now != null) now.mouseReleased(x, y, 0);
            System.out.println("  handled=" + handled + " screen=" + (now == null ? "-" : now.getTitle().getString()) + saved(before, file(game)));
        });
        verbs.put("drag", (game, words) -> {
            // The last word is the target value, and the words before it form the slider's label.
            AbstractWidget slider = find(rest(words, 1, words.length - 1));
            // The option is the one whose label, followed by ": ", begins the slider's message.
            CameraOptions.Option option = CameraOptions.ALL.stream()
                    .filter(o -> slider.getMessage().getString().startsWith(o.label() + ": ")).findFirst().orElseThrow();
            double y = slider.getY() + slider.getHeight() / 2.0;
            double from = at(slider, option, ((Number) option.value().get()).doubleValue());
            double to = at(slider, option, Double.parseDouble(words[words.length - 1]));
            Map<String, Object> before = file(game);
            // Press, drag and release are sent separately, with a file check after the drag and
            // again after the release, to show when the value reaches the file.
            screen().mouseClicked(from, y, 0);
            screen().mouseDragged(to, y, 0, to - from, 0);
            System.out.println("  " + slider.getMessage().getString() + " (while dragging" + saved(before, file(game)) + ")");
            screen().mouseReleased(to, y, 0);
            System.out.println("  released" + saved(before, file(game)));
        });
        verbs.put("type", (game, words) -> {
            // Settled first so the screen has laid out before the characters arrive; each
            // character is sent with no modifiers.
            settle(screen());
            for (char c : rest(words, 1, words.length).toCharArray()) screen().charTyped(c, 0);
        });
        verbs.put("scroll", (game, words) -> {
            Screen screen = screen();
            settle(screen);
            // Scrolls vertically by the given amount at the screen's centre.
            System.out.println("  handled=" + screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, Double.parseDouble(words[1])));
        });
        verbs.put("restart", (game, words) -> {
            Minecraft.getInstance().setScreen(null);
            ModContainer mod = game.container("examplemod");
            // Every config of the mod is reloaded from its own file, and then the client setup
            // event's queued work is run.
            mod.getConfigs().forEach((type, spec) -> spec.load(game.configPath(mod.getModId(), type)));
            game.postModBus(new FMLClientSetupEvent()).runEnqueuedWork();
            System.out.println("  configs read back from their files; client setup run");
        });
        verbs.put("file", (game, words) -> {
            Path path = game.configPath("examplemod", ModConfig.Type.CLIENT);
            if (words.length > 2) {
                CommentedConfig config = parse(read(path));
                // The value text is parsed as TOML to give it a type: "file fov 80" stores the
                // integer 80, and "true" stores a boolean. The whole config is then written back.
                config.set(words[1], parse("v = " + rest(words, 2, words.length)).get("v"));
                try { Files.writeString(path, new TomlWriter().writeToString(config)); }
                catch (IOException e) { throw new UncheckedIOException(e); }
            }
            // Always prints the key as read back from the file.
            System.out.println("  file: " + words[1] + " = " + file(game).get(words[1]));
        });
    }

    private static Screen screen() { return Objects.requireNonNull(Minecraft.getInstance().screen, "no screen is open"); }

    /** The game draws frames between inputs: renders frames 100 ms apart until the widgets stop moving. */
    private static GuiGraphics settle(Screen screen) {
        // Renders up to 30 frames 100 ms apart, so at most about 2.9 s. It stops when two frames
        // in a row give the same list of widget y positions and visibility; the last GuiGraphics
        // is returned for its texts.
        GuiGraphics graphics = null;
        String placed = null;
        for (int frame = 0; frame < 30; frame++) {
            if (frame > 0) {
                try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            graphics = new GuiGraphics();
            screen.render(graphics, -1, -1, 1f);
            String now = screen.children().stream().map(c -> c instanceof AbstractWidget w ? w.getY() + "" + w.visible : "").toList().toString();
            if (now.equals(placed)) break;
            placed = now;
        }
        return graphics;
    }

    /**
     * Joins words from index from up to, but not including, index to.
     */
    private static String rest(String[] words, int from, int to) { return String.join(" ", Arrays.copyOfRange(words, from, to)); }

    /** The first visible widget labelled {@code label}, or whose label (after a ●/○ mark) starts with it. */
    private static AbstractWidget find(String label) {
        settle(screen());
        List<AbstractWidget> widgets = screen().children().stream().filter(c -> c instanceof AbstractWidget)
                .map(c -> (AbstractWidget) c).filter(w -> w.visible).toList();
        // An exact label match among visible widgets wins. Otherwise the first visible widget
        // whose label starts with the text wins, after any leading "● " or "○ " is stripped.
        return widgets.stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .or(() -> widgets.stream().filter(w -> w.getMessage().getString().replaceFirst("^[●○] ", "")
                        .startsWith(label)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no visible widget " + label));
    }

    /** The x at which the slider takes {@code value}. */
    private static double at(AbstractWidget slider, CameraOptions.Option option, double value) {
        double fraction = Math.clamp((value - option.min()) / (option.max() - option.min()), 0.0, 1.0);
        // The fraction is clamped to 0..1 and mapped across the track inside a 4-pixel margin on
        // each side. For example, with x 10, width 150, range 0..100 and value 25, the result is
        // 10 + 4 + 0.25 × 142 = 49.5.
        return slider.getX() + 4 + fraction * (slider.getWidth() - 8);
    }

    private static void print(Screen screen) {
        List<String> texts = new ArrayList<>(settle(screen).texts());
        System.out.println("  screen \"" + screen.getTitle().getString() + "\"");
        // Each visible widget label removes one matching text, so only the screen's other texts
        // remain.
        for (var child : screen.children()) if (child instanceof AbstractWidget w && w.visible) texts.remove(w.getMessage().getString());
        System.out.println("    texts: " + String.join(" | ", texts));
        for (var child : screen.children()) {
            if (!(child instanceof AbstractWidget w)) continue;
            // Every widget is listed, including inactive and hidden ones.
            System.out.printf("    y=%-4d [%s]%s%s%s%n", w.getY(), w.getMessage().getString(), w.active ? "" : " inactive",
                    w.visible ? "" : " hidden", w instanceof EditBox box ? " value=\"" + box.getValue() + "\"" + (box.isFocused() ? " focused" : "") : "");
        }
    }

    private static CommentedConfig parse(String toml) { return new TomlParser().parse(new StringReader(toml)); }

    private static String read(Path path) {
        try { return Files.readString(path); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The values of examplemod-client.toml. */
    private static Map<String, Object> file(GameHost game) {
        // Copied into a LinkedHashMap so the snapshot keeps the file's key order and stays fixed
        // when the file later changes.
        return new LinkedHashMap<>(parse(read(game.configPath("examplemod", ModConfig.Type.CLIENT))).valueMap());
    }

    /** " saved: key=value ..." for the values that changed in the file, or " file unchanged". */
    private static String saved(Map<String, Object> before, Map<String, Object> after) {
        StringBuilder changed = new StringBuilder();
        // Only keys present after the action are compared, so a key that disappeared from the file
        // is not reported.
        after.forEach((key, value) -> { if (!Objects.equals(before.get(key), value)) changed.append(' ').append(key).append('=').append(value); });
        return changed.isEmpty() ? " file unchanged" : " saved:" + changed;
    }
}
