// Stand-in for Minecraft's net.minecraft.client.MouseHandler: accumulates cursor moves and turns the player each frame.
package net.minecraft.client;

import net.neoforged.neoforge.client.ClientHooks;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private double accumulatedDX, accumulatedDY;
    private boolean ignoreFirstMove = true;
    private boolean mouseGrabbed = true;
    private double lastHandleMovementTime = System.nanoTime() / 1e9;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Cursor input for the game window (GLFW's cursor position callback in the game). */
    public void moveCursor(double x, double y) { onMove(minecraft.getWindow().getWindow(), x, y); }

    private void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().getWindow()) return;
        if (ignoreFirstMove) {
            ignoreFirstMove = false;
        } else if (minecraft.isWindowActive() && isMouseGrabbed()) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    public void handleAccumulatedMovement() {
        double now = System.nanoTime() / 1e9;
        double elapsed = now - lastHandleMovementTime;
        lastHandleMovementTime = now;
        if (isMouseGrabbed() && minecraft.isWindowActive()) turnPlayer(elapsed);
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    /** Sensitivity s becomes (0.6 s + 0.2)^3, times 8 unless scoping; the player turns by the scaled move. */
    private void turnPlayer(double movementTime) {
        if (minecraft.player == null) return;
        double s = ClientHooks.getTurnPlayerValues(minecraft.options.sensitivity().get(), false).getMouseSensitivity() * 0.6 + 0.2;
        // Scoping picks the small factor in any camera view here; Minecraft needs first person too
        // and also has a smooth-camera branch.
        double scale = s * s * s * (minecraft.player.isScoping() ? 1 : 8);
        double yaw = accumulatedDX * scale;
        double pitch = accumulatedDY * scale * (minecraft.options.invertYMouse().get() ? -1 : 1);
        minecraft.getTutorial().onMouse(yaw, pitch);
        minecraft.player.turn(yaw, pitch);
    }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    public void grabMouse() {
        if (!mouseGrabbed) ignoreFirstMove = true;
        mouseGrabbed = true;
    }

    /**
     * Only clears the flag here; Minecraft also frees and centres the cursor.
     */
    public void releaseMouse() { mouseGrabbed = false; }
}
