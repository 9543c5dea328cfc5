/*
 * Shows the motion-sickness protection options as a scrolling column of sliders and toggle
 * buttons, with a header above and two fixed footer buttons (reset and done) below. init lays
 * every row out at a fixed content offset and clamps the scroll range. The scroll, click and key
 * handlers only move targetScroll. render eases scroll toward that target, repositions the rows,
 * then draws them clipped to the content band. Every change saves the config at once, closing or
 * removal saves again, and a failed save swaps the footer hint for an error line.
 */
package com.example.examplemod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.lwjgl.glfw.GLFW;

public final class MotionSicknessScreen extends Screen {
	private final Screen parent;

	/** A scrollable row and its vertical offset inside the content area. */
	private record Control(AbstractWidget widget, int offset) {}

	/**
	 * Filled in init order and cleared at the start of init, so rebuildWidgets after a reset does
	 * not duplicate rows.
	 */
	private final List<Control> controls = new ArrayList<>();
	private int left;
	private int contentWidth;
	private int top;
	private int bottom;
	private int contentHeight;
	/**
	 * scroll is the drawn position in pixels and targetScroll is where input wants it; both stay
	 * within 0..maxScroll().
	 */
	private double scroll;
	private double targetScroll;
	/**
	 * Reset in init so the first eased frame after a rebuild measures a short interval.
	 */
	private long lastFrame;
	private boolean saveFailed;

	public MotionSicknessScreen(Screen parent) {
		super(Component.translatable("examplemod.protection.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		controls.clear();
		// For example, width 400 gives contentWidth 360 and left 20, and width 700 caps it at 560
		// with left 70.
		contentWidth = Math.min(560, width - 40);
		left = (width - contentWidth) / 2;
		top = 53;
		bottom = height - 65;
		// Starting at 24 leaves room for the first heading, which render draws at content offset
		// 8.
		int offset = 24;
		for (CameraOptions.Option option : CameraOptions.protectionOptions()) {
			// Extra 28-pixel gap before the extreme row, for the heading render draws at content
			// offset 92.
			if (option.value() == Config.EXTREME) offset += 28;
			AbstractWidget listener;
			if (option.value() instanceof ModConfigSpec.DoubleValue value) {
				listener = new CameraSettingsScreen.SettingSlider(left + 10, 0,
						contentWidth - 20, option, value, this::save);
			} else {
				// Any option that is not a DoubleValue is cast here, so a value of another type
				// throws ClassCastException.
				ModConfigSpec.BooleanValue value = (ModConfigSpec.BooleanValue) option.value();
				// Flips the value, relabels the button from the new value, then saves.
				listener = Button.builder(CameraSettingsScreen.label(option), button -> {
					value.set(!value.get());
					button.setMessage(CameraSettingsScreen.label(option));
					save();
				}).bounds(left + 10, 0, contentWidth - 20, 20)
						.tooltip(Tooltip.create(Component.literal(option.tooltip()))).build();
			}
			// Rows are rendered manually inside the scissor area
			addWidget(listener);
			// Rows are built at y 0; the real y comes from positionControls.
			controls.add(new Control(listener, offset));
			offset += 28;
		}
		// For example, five rows with the extreme gap give 24 + 5*28 + 28 + 4 = 196.
		contentHeight = offset + 4;
		// A resize or reset can shrink the range, so the kept target is clamped, and scroll snaps
		// to it instead of animating after a rebuild.
		targetScroll = Math.clamp(targetScroll, 0.0, maxScroll());
		scroll = targetScroll;
		lastFrame = Util.getMillis();
		// Placed now so visibility is right before the first render or click.
		positionControls();

		addRenderableWidget(Button.builder(Component.translatable("examplemod.protection.reset"), button -> {
			CameraOptions.resetProtection();
			save();
			// Re-runs init so labels and sliders show the reset values.
			rebuildWidgets();
		}).bounds(left, height - 27, (contentWidth - 6) / 2, 20)
				.tooltip(Tooltip.create(Component.translatable("examplemod.protection.reset.tooltip"))).build());

		// Both footer buttons take half the width minus a 6-pixel gap; with contentWidth 560 each
		// is 277 wide and this one starts at left + 283.
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(left + (contentWidth + 6) / 2, height - 27, (contentWidth - 6) / 2, 20).build());
	}

	private int maxScroll() {
		// For example, height 480 gives a 362-pixel band (53 to 415), so contentHeight 196 scrolls
		// 0 pixels.
		return Math.max(0, contentHeight - (bottom - top));
	}

	private void positionControls() {
		for (Control control : controls) {
			int y = top + control.offset() - (int) Math.round(scroll);
			control.widget().setY(y);
			// Rows are hidden unless they overlap the band, which also keeps offscreen rows from
			// taking clicks.
			control.widget().visible = y + control.widget().getHeight() > top && y < bottom;
		}
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		// Only the vertical position is tested; each wheel notch moves the target 32 pixels.
		if (y >= top && y < bottom && vertical != 0.0) {
			targetScroll = Math.clamp(targetScroll - vertical * 32.0, 0.0, maxScroll());
			return true;
		}
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		if (y >= top && y < bottom) {
			return super.mouseClicked(x, y, button);
		}
		// Outside the scroll area only the fixed buttons may take the click
		for (Control control : controls) {
			// A partly visible row can reach past the band edge, so all rows are hidden for this
			// call; the finally block restores visibility even if the click handler throws.
			control.widget().visible = false;
		}
		try {
			return super.mouseClicked(x, y, button);
		} finally {
			positionControls();
		}
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		if (key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_PAGE_DOWN) {
			return super.keyPressed(key, scan, modifiers);
		}
		// A page step is the band height less 24 pixels of overlap, for example 362 - 24 = 338.
		targetScroll = Math.clamp(targetScroll + (key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1) * (bottom - top - 24), 0.0, maxScroll());
		return true;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		long now = Util.getMillis();
		// Capped at 0.1 seconds so a stalled frame does not jump the list.
		double dt = Math.clamp((now - lastFrame) / 1000.0, 0.0, 0.1);
		lastFrame = now;
		// Ease the scroll position toward its target
		scroll += (targetScroll - scroll) * -Math.expm1(-dt / 0.055);
		// Snaps once within 0.05 pixels so the easing ends.
		if (Math.abs(targetScroll - scroll) < 0.05) scroll = targetScroll;
		positionControls();
		// Draws the footer buttons; rows were added with addWidget only, so they are drawn below
		// inside the scissor.
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.fill(left, top, left + contentWidth, bottom, 0xA014211F);
		graphics.fill(left, top, left + contentWidth, top + 1, 0xFF497568);
		graphics.fill(left, bottom - 1, left + contentWidth, bottom, 0xFF497568);
		// Inset one pixel so the border lines drawn above stay visible.
		graphics.enableScissor(left, top + 1, left + contentWidth, bottom - 1);
		graphics.drawString(font, Component.translatable("examplemod.protection.spins"), left + 10,
				top + 8 - (int) Math.round(scroll), 0x82C9B5);
		graphics.drawString(font, Component.translatable("examplemod.protection.extreme"), left + 10,
				top + 92 - (int) Math.round(scroll), 0x82C9B5);
		// Rows get no hover while the mouse is outside the scroll area
		int rowMouseY = mouseY >= top && mouseY < bottom ? mouseY : Integer.MIN_VALUE;
		for (Control control : controls) {
			control.widget().render(graphics, mouseX, rowMouseY, partialTick);
		}
		graphics.disableScissor();
		if (maxScroll() > 0) {
			int track = bottom - top;
			// Thumb length is track times the visible fraction, at least 18; track 200 and
			// contentHeight 400 give 100.
			int thumb = Math.max(18, track * track / contentHeight);
			int y = top + (int) Math.round((track - thumb) * scroll / maxScroll());
			graphics.fill(left + contentWidth + 4, top, left + contentWidth + 7, bottom, 0x80333333);
			graphics.fill(left + contentWidth + 4, y, left + contentWidth + 7, y + thumb, 0xFF82C9B5);
		}
		graphics.drawCenteredString(font, title, width / 2, 12, 0xE3F5F1);
		// The status line reads the current value of Config.EXTREME on every frame.
		graphics.drawCenteredString(font, Component.translatable(Config.EXTREME.get()
						? "examplemod.protection.active"
						: "examplemod.protection.inactive"), width / 2, 29, 0xACBDBA);
		graphics.drawCenteredString(font, Component.translatable(saveFailed
						? "examplemod.protection.save_failed" : "examplemod.protection.help"),
				width / 2, height - 47, saveFailed ? 0xFF9999 : 0xACBDBA);
	}

	/**
	 * A later successful save clears the error line; a RuntimeException is logged and shown
	 * instead of escaping the click handler.
	 */
	private void save() {
		try {
			Config.SPEC.save();
			saveFailed = false;
		} catch (RuntimeException exception) {
			saveFailed = true;
			ExampleMod.LOGGER.error("Unable to save motion sickness settings", exception);
		}
	}

	@Override
	public void onClose() {
		save();
		// removed() also saves, which covers the screen being replaced without onClose.
		minecraft.setScreen(parent);
	}

	@Override
	public void removed() {
		save();
	}
}
