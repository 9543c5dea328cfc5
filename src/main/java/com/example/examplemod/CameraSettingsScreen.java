/*
 * Lets the player edit camera settings on one screen with two layouts, picked by the overview
 * flag. The first layout shows camera presets, the roll and skill camera choice and shortcuts to
 * the setting groups. The second is a paged editor for one setting group. Every change writes a
 * config value, then calls save and rebuildWidgets, so init runs again and rebuilds the layout
 * from current values. The combat interruption row writes no config: it sends a request to the
 * server, and render refreshes its label and enabled state every frame.
 */
package com.example.examplemod;

import com.example.examplemod.combat.CombatConfig;
import com.example.examplemod.combat.CombatNetwork;
import com.example.examplemod.combat.InterruptionPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CameraSettingsScreen extends Screen {
    private final Screen parent;
    private CameraOptions.Group group = CameraOptions.Group.ANIMATION;
    private int page;
    private int pageCount;
    private boolean saveFailed;
    /**
     * Starts true, so the screen opens on the preset layout; init reads this flag on every
     * rebuild.
     */
    private boolean overview = true;
    private Button combatButton;

    public CameraSettingsScreen(Screen parent) {
        super(Component.literal("Epic Fight Through Your Eyes"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Cleared on every rebuild so that render never updates a button left over from an earlier
        // layout or page.
        combatButton = null;
        // Content is capped at 560 pixels and keeps at least 12 pixels of margin on each side; for
        // example, a width of 400 gives 376 wide at left 12.
        int contentWidth = Math.min(560, this.width - 24);
        int left = (this.width - contentWidth) / 2;
        // Four tabs with three 3-pixel gaps; at content width 560 each tab is 137 wide.
        int tabWidth = (contentWidth - 9) / 4;

        if (overview) {
            overview(left, contentWidth);
            return;
        }

        addRenderableWidget(Button.builder(Component.literal("Back to camera modes"), b -> {
                    overview = true;
                    rebuildWidgets();
                })
                .bounds(left, 44, contentWidth, 20)
                .build());

        String[] tabLabels = {"Animation", "Protection", "Control", "Walking"};
        for (CameraOptions.Group candidate : CameraOptions.Group.values()) {
            // tabLabels is indexed by ordinal, so the order of its four entries must match the
            // declaration order of Group.
            Button tab = addRenderableWidget(Button.builder(Component.literal(tabLabels[candidate.ordinal()]), b -> openGroup(candidate))
                    .bounds(left + candidate.ordinal() * (tabWidth + 3), 69, tabWidth, 20)
                    .build());
            // The current group's tab is disabled to mark it as selected.
            tab.active = candidate != group;
        }

        // The list is copied into an ArrayList because toList() is unmodifiable and addFirst below
        // needs a mutable list.
        List<CameraOptions.Option> visible = new ArrayList<>(
                CameraOptions.ALL.stream().filter(option -> option.group() == group).toList());
        if (group == CameraOptions.Group.CONTROL) {
            // The combat interruption row is built here and does not come from CameraOptions.ALL;
            // it has range 0 to 1 and an empty tooltip.
            visible.addFirst(new CameraOptions.Option(group, "Committed Attack Interruption", CombatConfig.MODE, 0, 1, ""));
        }

        // Fits 24-pixel rows between y 98 and the bottom controls, with at least one; for example,
        // height 400 gives (400 - 158) / 24 = 10 rows.
        int rows = Math.max(1, (height - 158) / 24);
        // Ceiling division, so 21 options at 10 rows give 3 pages, and an empty list still counts
        // as one page.
        pageCount = Math.max(1, (visible.size() + rows - 1) / rows);
        // Clamped because a resize can lower pageCount below the page that was stored.
        page = Math.clamp(page, 0, pageCount - 1);
        // Shows only this page's slice; with 10 rows, page 1 covers indices 10 to 19, cut off at
        // the list size.
        for (int index = page * rows; index < Math.min(visible.size(), (page + 1) * rows); index++) {
            CameraOptions.Option option = visible.get(index);
            int y = 98 + (index - page * rows) * 24;
            if (option.value() instanceof ModConfigSpec.DoubleValue value) {
                SettingSlider slider = addRenderableWidget(new SettingSlider(left, y, contentWidth, option, value, this::save));
                if (value == Config.TURN_SPEED) {
                    // The turn speed slider is enabled only in LIMITED turn mode; toggling the
                    // turn mode rebuilds the widgets, so this is checked again.
                    slider.active = Config.TURN_MODE.get() == TurnMath.Mode.LIMITED;
                }
            } else {
                Button control = addRenderableWidget(Button.builder(label(option), b -> {
                            // The combat row sends a request whose flag is true when the client
                            // mode is not SMART. It returns without saving or rebuilding, and
                            // render shows the new mode once CombatNetwork.clientMode changes.
                            if (option.value() == CombatConfig.MODE) {
                                PacketDistributor.sendToServer(new CombatNetwork.Request(
                                        CombatNetwork.clientMode != InterruptionPolicy.Mode.SMART));
                                return;
                            }
                            if (option.value() instanceof ModConfigSpec.BooleanValue value) {
                                value.set(!value.get());
                            } else if (option.value() == Config.HEADWEAR) {
                                Config.HEADWEAR.set(Config.HEADWEAR.get() == Config.Headwear.HIDDEN
                                        ? Config.Headwear.VISIBLE
                                        : Config.Headwear.HIDDEN);
                            } else if (option.value() == Config.TURN_MODE) {
                                // Cycles through three turn modes; ordinal 2 wraps to 0 because of
                                // % 3.
                                Config.TURN_MODE.set(TurnMath.Mode.values()[(Config.TURN_MODE.get().ordinal() + 1)
                                        % 3]);
                            } else if (option.value() == Config.ROLL_POSITION) {
                                Config.ROLL_POSITION.set(Config.ROLL_POSITION.get() == Config.RollPosition.ANIMATED
                                        ? Config.RollPosition.EYE_LEVEL
                                        : Config.RollPosition.ANIMATED);
                            } else if (option.value() == Config.HIT_CAMERA) {
                                Config.HIT_CAMERA.set(Config.HIT_CAMERA.get() == AnimationCameraMotion.RollSkillMode.STABILIZED
                                        ? AnimationCameraMotion.RollSkillMode.FOLLOW_ANIMATION
                                        : AnimationCameraMotion.RollSkillMode.STABILIZED);
                            } else if (option.value() == Config.SHIELD) {
                                Config.SHIELD.set(Config.SHIELD.get() == Config.ShieldMode.LOWERED
                                        ? Config.ShieldMode.NORMAL
                                        : Config.ShieldMode.LOWERED);
                            }
                            // Saves first, then rebuilds so that the button label shows the value
                            // just set.
                            save();
                            rebuildWidgets();
                        }).bounds(left, y, contentWidth, 20)
                        .build());
                control.setTooltip(Tooltip.create(Component.literal(option.tooltip())));
                if (option.value() == CombatConfig.MODE) {
                    // Kept so that render can refresh this button's label and enabled state every
                    // frame.
                    combatButton = control;
                }
            }
        }

        Button previous = addRenderableWidget(Button.builder(Component.literal("Previous"), b -> {
                    page--;
                    rebuildWidgets();
                })
                .bounds(left, height - 52, 90, 20)
                .build());
        // Previous is disabled on the first page and Next on the last; with one page, both are
        // inactive.
        previous.active = page > 0;

        Button next = addRenderableWidget(Button.builder(Component.literal("Next"), b -> {
                    page++;
                    rebuildWidgets();
                })
                .bounds(left + contentWidth - 90, height - 52, 90, 20)
                .build());
        next.active = page + 1 < pageCount;

        addRenderableWidget(Button.builder(Component.literal("Reset to defaults"), b -> {
                    CameraOptions.reset();
                    save();
                    rebuildWidgets();
                })
                .bounds(left, height - 27, (contentWidth - 6) / 2, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Restore Motion Sickness Protection and Stabilized rolls, with default advanced settings.")))
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + (contentWidth + 6) / 2, height - 27, (contentWidth - 6) / 2, 20)
                .build());
    }

    /**
     * Builds the preset layout. The three preset rows sit at y 55, 76 and 97, so they end at 117,
     * just above the roll heading that render draws at 120.
     */
    private void overview(int left, int contentWidth) {
        // Read once per build; every change rebuilds, so the filled marker stays on the matching
        // preset.
        CameraOptions.Preset active = CameraOptions.currentPreset();
        for (CameraOptions.Preset preset : CameraOptions.Preset.values()) {
            Button choice = addRenderableWidget(Button.builder(selected(preset.label, preset == active), b -> {
                        // CUSTOM opens the editor on the Animation group at page 0 and applies no
                        // values.
                        if (preset == CameraOptions.Preset.CUSTOM) {
                            overview = false;
                            group = CameraOptions.Group.ANIMATION;
                            page = 0;
                            rebuildWidgets();
                        } else {
                            CameraOptions.apply(preset);
                            save();
                            rebuildWidgets();
                        }
                    })
                    .bounds(left, 55 + preset.ordinal() * 21, contentWidth, 20)
                    .build());
            // The switch has no default branch, so it must cover every Preset constant.
            choice.setTooltip(Tooltip.create(Component.literal(switch (preset) {
                case PROTECTION ->
                        "Full dramatic normal motion with adaptive protection against extreme speed, sustained disorienting poses and large head displacement. Keeps your Roll & Skill and Shield choices.";
                case UNHINGED ->
                        "Essentially unrestricted animation following. Keeps smoothing, responsive mouse look, idle correction and refined walking. Keeps your Roll & Skill choice.";
                case CUSTOM ->
                        "Open advanced controls. Custom is selected automatically once your settings differ from either mode.";
            })));
        }

        for (AnimationCameraMotion.RollSkillMode mode : AnimationCameraMotion.RollSkillMode.values()) {
            String label = mode == AnimationCameraMotion.RollSkillMode.STABILIZED
                    ? "Stabilized"
                    : "Follow Animation";
            addRenderableWidget(Button.builder(selected(label, Config.ROLL_SKILL.get() == mode), b -> {
                        Config.ROLL_SKILL.set(mode);
                        save();
                        rebuildWidgets();
                    })
                    .bounds(left + mode.ordinal() * ((contentWidth + 6) / 2), 132, (contentWidth - 6) / 2, 20)
                    .tooltip(Tooltip.create(Component.literal(Config.ROLL_SKILL.getSpec().getComment())))
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal("Per Skill Camera & Body"),
                        b -> minecraft.setScreen(new SkillCameraScreen(this)))
                .bounds(left, 157, contentWidth, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Choose camera behavior and body visibility independently for registered Epic Fight and Nightfall skills.")))
                .build());

        // These labels differ from the editor tabs, which name the third group Control.
        String[] tabLabels = {"Animation", "Protection", "Turning", "Walking"};
        int tabWidth = (contentWidth - 9) / 4;
        for (CameraOptions.Group candidate : CameraOptions.Group.values()) {
            Button tab = addRenderableWidget(Button.builder(Component.literal(tabLabels[candidate.ordinal()]),
                            b -> openGroup(candidate))
                    .bounds(left + candidate.ordinal() * (tabWidth + 3), 182, tabWidth, 20)
                    .build());
            // Only the COMFORT tab gets a tooltip; openGroup sends that tab to its own screen.
            if (candidate == CameraOptions.Group.COMFORT) {
                tab.setTooltip(Tooltip.create(Component.translatable("examplemod.protection.open.tooltip")));
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Reset to defaults"), b -> {
                    CameraOptions.reset();
                    save();
                    rebuildWidgets();
                })
                .bounds(left, height - 27, (contentWidth - 6) / 2, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + (contentWidth + 6) / 2, height - 27, (contentWidth - 6) / 2, 20)
                .build());
    }

    private void openGroup(CameraOptions.Group candidate) {
        // COMFORT never shows in the paged editor; it opens MotionSicknessScreen, with this screen
        // as its parent.
        if (candidate == CameraOptions.Group.COMFORT) {
            minecraft.setScreen(new MotionSicknessScreen(this));
            return;
        }
        group = candidate;
        overview = false;
        page = 0;
        rebuildWidgets();
    }

    private static Component selected(String label, boolean active) {
        // Selected items get a filled circle and white text, and others get an empty circle and
        // gray text.
        return Component.literal((active ? "● " : "○ ") + label)
                .withStyle(active ? ChatFormatting.WHITE : ChatFormatting.GRAY);
    }

    private static String titleCase(String value) {
        // Keeps the first character as it is, lowercases the rest and turns underscores into
        // spaces; for example, FOLLOW_ANIMATION becomes Follow animation.
        return value.substring(0, 1) + value.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    static Component label(CameraOptions.Option option) {
        if (option.value() == CombatConfig.MODE) return combatLabel();
        Object value = option.value().get();
        // Booleans show as On or Off; other values show their toString in title case.
        String text = value instanceof Boolean enabled
                ? enabled ? "On" : "Off"
                : titleCase(value.toString());
        return Component.literal(option.label() + ": " + text);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshed every frame because the server's mode and edit permission arrive over the
        // network at any time; the button is enabled only when the channel exists and the client
        // may edit.
        if (combatButton != null) {
            combatButton.setMessage(combatLabel());
            combatButton.active = combatChannel() && CombatNetwork.clientEditable;
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 13, 0xE3F5F1);
        // A save error takes priority. Otherwise the overview shows a help hint, and the editor
        // shows the preset that the current values match.
        graphics.drawCenteredString(
                font,
                saveFailed ? "Could not save settings. Check the game log." : overview
                        ? "Live settings · Hover for help"
                        : CameraOptions.currentPreset().label,
                width / 2,
                29,
                saveFailed ? 0xFF9999 : 0xACBDBA);
        if (overview) {
            // These headings sit above the preset rows at y 55 and the roll buttons at y 132.
            graphics.drawCenteredString(font, "Camera Mode", width / 2, 43, 0xACBDBA);
            graphics.drawCenteredString(font, "Roll & Skill Camera", width / 2, 120, 0xACBDBA);
            return;
        }
        graphics.drawCenteredString(
                font,
                saveFailed ? "Could not save settings. Check the game log." : "Hover for help · Changes apply immediately",
                width / 2,
                height - 65,
                saveFailed ? 0xFF9999 : 0xACBDBA);
        // Shown counting from 1, so page 0 of 3 reads 1 / 3.
        graphics.drawCenteredString(font, page + 1 + " / " + pageCount, width / 2, height - 46, 0xFFFFFF);
    }

    /**
     * Writes the whole config spec. A failure sets saveFailed, which both status lines show until
     * a later save succeeds.
     */
    private void save() {
        try {
            Config.SPEC.save();
            saveFailed = false;
        } catch (RuntimeException error) {
            saveFailed = true;
            ExampleMod.LOGGER.error("Unable to save camera settings", error);
        }
    }

    private static boolean combatChannel() {
        // Returns false when there is no connection or the server has not registered the combat
        // request channel.
        var connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(CombatNetwork.Request.TYPE);
    }

    private static Component combatLabel() {
        // Server unavailable takes priority over showing the mode.
        String state = !combatChannel()
                ? "Server unavailable"
                : CombatNetwork.clientMode == InterruptionPolicy.Mode.SMART
                ? "Smart"
                : "Epic Fight Default";
        return Component.literal("Committed Attack Interruption: " + state);
    }

    @Override
    public void onClose() {
        save();
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        save();
    }

    /**
     * Maps the slider position, from 0 to 1, linearly onto the option's min to max range.
     */
    static final class SettingSlider extends AbstractSliderButton {
        private final CameraOptions.Option option;
        private final ModConfigSpec.DoubleValue config;
        private final Runnable save;

        SettingSlider(int x, int y, int width, CameraOptions.Option option, ModConfigSpec.DoubleValue config,
                Runnable save) {
            super(x, y, width, 20, Component.empty(),
                    Math.clamp((config.get() - option.min()) / (option.max() - option.min()), 0.0, 1.0));
            this.option = option;
            this.config = config;
            this.save = save;
            // Called here because the label needs the fields assigned above.
            updateMessage();
            setTooltip(Tooltip.create(Component.literal(option.tooltip())));
        }

        @Override
        protected void updateMessage() {
            double value = config.get();
            // For example, 0.25 in % shows as 25%, 0.15 in ms as 150 ms, and 0.125 in blocks as
            // +0.125 blocks.
            String formatted = switch (option.unit()) {
                case "%" -> Math.round(value * 100.0) + "%";
                case "ms" -> Math.round(value * 1000.0) + " ms";
                case "blocks" -> String.format(Locale.ROOT, "%+.3f blocks", value);
                case "x" -> String.format(Locale.ROOT, "%.2fx", value);
                default -> Math.round(value) + " " + option.unit();
            };
            setMessage(Component.literal(option.label() + ": " + formatted));
        }

        @Override
        protected void applyValue() {
            // Converts the position back to the range and rounds to three decimals; for example,
            // min 0, max 2 and position 0.3337 store 0.667.
            double scaled = option.min() + value * (option.max() - option.min());
            config.set(Math.round(scaled * 1000.0) / 1000.0);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            // applyValue changes the config live while dragging, but the file is written only
            // once, on release.
            super.onRelease(mouseX, mouseY);
            save.run();
        }
    }
}
