/*
 * Builds a scrollable, searchable options screen with one row per listed skill and two buttons per
 * row: one cycles the camera mode and one toggles body visibility. Each button saves the change
 * through SkillCameraPolicy.set and Config.SPEC.save(), then calls rebuildWidgets, which reruns
 * init. Every change of search text, scroll position or setting therefore rebuilds the row list
 * and widgets from the fields query, scroll and rows. The fixed "*" row always appears last,
 * whatever the query, so the row list is never empty.
 */
package com.example.examplemod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Searchable per-skill camera policy list. */
public final class SkillCameraScreen extends Screen {
    /**
     * Screen that onClose returns to after saving.
     */
    private final Screen parent;
    /**
     * Skill list fetched once per screen instance; a search only filters it and never refetches
     * it.
     */
    private final List<SkillPresentation.Entry> entries;
    private record Row(String heading, SkillPresentation.Entry skill) {}
    /**
     * Headings and skills that match the current query, in display order; a row with a null skill
     * is a heading.
     */
    private List<Row> rows = List.of();
    private String query = "";
    /**
     * Index of the first visible row, kept within 0..rows.size()-visibleRows.
     */
    private int scroll;
    private int visibleRows;
    private int left;
    private int contentWidth;
    private boolean saveFailed;
    /**
     * Set by the search responder so that the next init, and only that one, gives focus back to
     * the search box.
     */
    private boolean typing;
    public SkillCameraScreen(Screen parent) {
        super(Component.literal("Per Skill Camera & Body"));
        this.parent = parent;
        entries = SkillPresentation.entries();
    }
    @Override protected void init() {
        // Caps the content at 620 pixels and keeps a 12-pixel margin on each side on narrow
        // windows; left centres the content.
        contentWidth = Math.min(620, width - 24);
        left = (width - contentWidth) / 2;
        EditBox search = addRenderableWidget(new EditBox(font, left, 42, contentWidth, 20, Component.literal("Find a skill")));
        search.setHint(Component.literal("Search registered skill names or IDs…"));
        search.setMaxLength(100);
        search.setValue(query);
        search.setResponder(text -> { query = text; scroll = 0; typing = true; rebuildWidgets(); });
        // Because rebuilding re-creates the search box, focus and the cursor are restored so
        // typing continues uninterrupted, also after the last character is deleted.
        if (!query.isEmpty() || typing) {
            // Cleared at once, so later rebuilds from scrolling or button clicks with an empty
            // query do not take focus.
            typing = false;
            setFocused(search);
            search.setCursorPosition(query.length());
        }
        List<Row> filtered = new ArrayList<>();
        String group = "";
        for (SkillPresentation.Entry entry : entries) {
            // Matches case-insensitively against the ID and the display name joined together, so
            // "guard" finds both "epicfight:guard" and a skill whose name contains Guard.
            if (!(entry.id() + " " + entry.name().getString()).toLowerCase(Locale.ROOT)
                    .contains(query.toLowerCase(Locale.ROOT))) continue;
            // A heading is added whenever the prefix changes, and entries() lists epicfight IDs
            // first. Any ID without the "epicfight:" prefix goes under Nightfall.
            String next = entry.id().startsWith("epicfight:") ? "Epic Fight" : "Nightfall";
            if (!group.equals(next)) { group = next; filtered.add(new Row(group, null)); }
            filtered.add(new Row(null, entry));
        }
        filtered.add(new Row("Other addons", null));
        filtered.add(new Row(null, new SkillPresentation.Entry("*", Component.literal("Unlisted / Addon Skills"))));
        rows = List.copyOf(filtered);
        // Rows start at y 71; the footer text and buttons take the bottom 54 pixels.
        visibleRows = Math.max(1, (height - 125) / 26);
        // Re-clamps after filtering shrinks the list. For example, 20 rows with 9 visible allow a
        // scroll of at most 11.
        scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - visibleRows));
        // At full 620 width this gives camera 153 and body 99 pixels; the remaining space holds
        // the label drawn in render.
        int cameraWidth = Math.min(153, contentWidth * 36 / 100);
        int bodyWidth = Math.min(99, contentWidth * 24 / 100);
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows); i++) {
            Row row = rows.get(i);
            if (row.skill == null) continue;
            int y = 71 + (i - scroll) * 26;
            String id = row.skill.id();
            // The choice is captured in the lambdas below. This is valid only because every click
            // rebuilds the widgets and so reads the choice again.
            SkillCameraPolicy.Choice choice = SkillCameraPolicy.choice(id);
            addRenderableWidget(Button.builder(Component.literal("Camera: " + cameraName(choice.camera())), b -> {
                // Cycles through the three Camera constants by ordinal: DEFAULT, then
                // FOLLOW_ANIMATION, then STABILIZED, then back to DEFAULT.
                SkillCameraPolicy.set(id, new SkillCameraPolicy.Choice(SkillCameraPolicy.Camera.values()
                        [(choice.camera().ordinal() + 1) % 3], choice.bodyVisible()));
                save(); rebuildWidgets();
            }).bounds(left + contentWidth - cameraWidth - bodyWidth - 8, y, cameraWidth, 20)
                    .tooltip(Tooltip.create(Component.literal(row.skill.name().getString() + " · " + id +
                            "\nDefault: steady guard, natural other skills; major rolls use the global"
                            + " Roll setting. Follow: real animation under your global comfort profile."
                            + " Stabilized: forward biased with small cues. Roll View Position is independent.")))
                    .build());
            // Sits 5 pixels to the right of the camera button and ends 3 pixels inside the right
            // edge, which leaves room for the scrollbar.
            addRenderableWidget(Button.builder(Component.literal(choice.bodyVisible() ? "Body: Visible" : "Body: Hidden"), b -> {
                SkillCameraPolicy.set(id, new SkillCameraPolicy.Choice(choice.camera(), !choice.bodyVisible()));
                save(); rebuildWidgets();
            }).bounds(left + contentWidth - bodyWidth - 3, y, bodyWidth, 20)
                    .tooltip(Tooltip.create(Component.literal("Local first person body and worn armor during this skill. Hand held equipment stays visible. Other players and third person are unchanged.")))
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal("Reset skill defaults"), b -> {
            // An empty list removes every override, including "*", so each skill falls back to the
            // resolution in SkillCameraPolicy.choice.
            Config.SKILL_POLICIES.set(List.of());
            save(); rebuildWidgets();
        }).bounds(left, height - 27, (contentWidth - 6) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + (contentWidth + 6) / 2, height - 27, (contentWidth - 6) / 2, 20).build());
    }
    private static String cameraName(SkillCameraPolicy.Camera value) {
        return switch (value) { case DEFAULT -> "Default"; case FOLLOW_ANIMATION -> "Follow";
            case STABILIZED -> "Stabilized"; };
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Each wheel notch moves two rows, and the sign of vertical sets the direction. At either
        // bound the value does not change, so the event passes on to the widgets.
        int next = Math.clamp(scroll - (int)Math.signum(vertical) * 2, 0, Math.max(0, rows.size() - visibleRows));
        if (next != scroll) { scroll = next; rebuildWidgets(); return true; }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_PAGE_DOWN)
            return super.keyPressed(key, scan, modifiers);
        // Page keys move by one full page, clamped like scrolling, and are always consumed even
        // when already at a bound.
        scroll = Math.clamp(scroll + (key == GLFW.GLFW_KEY_PAGE_UP ? -visibleRows : visibleRows),
                0, Math.max(0, rows.size() - visibleRows));
        rebuildWidgets();
        return true;
    }
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawCenteredString(font, title, width / 2, 12, 0xE3F5F1);
        g.drawCenteredString(font, "Live settings · Global camera mode still applies", width / 2, 28, 0xACBDBA);
        // Must match the button widths computed in init, plus 16 pixels of gap, so labels are cut
        // off before they reach the buttons.
        int textWidth = contentWidth - Math.min(153, contentWidth * 36 / 100)
                - Math.min(99, contentWidth * 24 / 100) - 16;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows); i++) {
            Row row = rows.get(i);
            // Six pixels below the button top, which places the text roughly at the middle of the
            // 20-pixel buttons.
            int y = 77 + (i - scroll) * 26;
            g.drawString(font, row.skill == null ? row.heading
                            : font.plainSubstrByWidth(row.skill.name().getString(), textWidth), left + 3, y,
                    row.skill == null ? 0x82C9B5 : 0xFFFFFF);
        }
        if (rows.size() > visibleRows) {
            int track = visibleRows * 26;
            // Thumb size is proportional to the visible share, with a floor of 12 pixels. Example:
            // track 234 with 9 of 20 rows gives 105.
            int thumb = Math.max(12, track * visibleRows / rows.size());
            // Maps scroll 0..max onto the free track height; Math.max guards the division.
            int y = 71 + (track - thumb) * scroll / Math.max(1, rows.size() - visibleRows);
            g.fill(left + contentWidth, 71, left + contentWidth + 3, 71 + track, 0x80333333);
            g.fill(left + contentWidth, y, left + contentWidth + 3, y + thumb, 0xFF82C9B5);
        }
        // A save failure takes priority over the empty-registry message, which takes priority over
        // the usage hint.
        g.drawCenteredString(font, saveFailed ? "Settings could not be saved; check the log."
                : entries.isEmpty() ? "Epic Fight skill registry is unavailable here."
                : "Scroll or Page Up/Down · Passive skills need an active presentation to affect the view",
                width / 2, height - 43, 0xACBDBA);
    }
    private void save() {
        try {
            Config.SPEC.save();
            saveFailed = false;
        } catch (RuntimeException error) {
            saveFailed = true;
            ExampleMod.LOGGER.error("Unable to save skill camera settings", error);
        }
    }
    @Override public void onClose() {
        // Saves before returning to the parent, even if nothing was changed.
        save();
        minecraft.setScreen(parent);
    }
}
