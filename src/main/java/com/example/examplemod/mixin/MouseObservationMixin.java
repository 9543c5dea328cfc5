/*
 * Repairs mouse look in MouseHandler while AttackTurningController reports live look. onMove
 * records the first and the latest cursor position since the previous handleAccumulatedMovement.
 * At that method's head, MouseInputRepair.missing adds to the accumulated deltas, and the stored
 * cursor is moved up to date. Around turnPlayer, a flag records whether it reached its end. If it
 * did not and deltas remain, a turn is rebuilt from mouse sensitivity and offered to the
 * controller.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.AttackTurningController;
import com.example.examplemod.MouseInputRepair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The high priority makes Mixin apply this class after lower-priority mixins on MouseHandler.
 */
@Mixin(value = MouseHandler.class, priority = 2_000_000_000)
public abstract class MouseObservationMixin {
    @Shadow @Final private Minecraft minecraft;
    @Shadow private double xpos;
    @Shadow private double ypos;
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;
    @Shadow private boolean ignoreFirstMove;
    @Shadow
    public abstract boolean isMouseGrabbed();

    /**
     * True once onMove has recorded a position since the last accumulated-movement pass.
     */
    @Unique private boolean examplemod$observed;
    @Unique private boolean examplemod$turnFinished;
    /**
     * Latest cursor position seen by onMove in the current window.
     */
    @Unique private double examplemod$x;
    @Unique private double examplemod$y;
    /**
     * Position from the first onMove of the current window; written only while examplemod$observed
     * is false.
     */
    @Unique private double examplemod$firstX;
    @Unique private double examplemod$firstY;

    @Unique
    private boolean examplemod$canRepair() {
        // Repair runs only in play: no screen or overlay open, window focused, cursor grabbed and
        // live look on.
        return minecraft.screen == null
                && minecraft.getOverlay() == null
                && minecraft.isWindowActive()
                && isMouseGrabbed()
                && AttackTurningController.liveLookActive();
    }

    @Inject(method = "onMove(JDD)V", at = @At("HEAD"))
    private void examplemod$observe(long handle, double x, double y, CallbackInfo callback) {
        // Moves from any other window handle, or while repair is off, leave the recorded window
        // unchanged.
        if (handle != minecraft.getWindow().getWindow()
                || !examplemod$canRepair()) return;

        if (!examplemod$observed) {
            examplemod$firstX = x;
            examplemod$firstY = y;
        }
        examplemod$observed = true;
        examplemod$x = x;
        examplemod$y = y;
    }

    @Inject(method = "handleAccumulatedMovement()V", at = @At("HEAD"))
    private void examplemod$recoverMissingMoves(CallbackInfo callback) {
        if (examplemod$observed && examplemod$canRepair()) {
            // missing gets the observed position, the handler's own position, the ignoreFirstMove
            // flag and the first observed position, and its result is added to the pending delta
            // on each axis.
            accumulatedDX += MouseInputRepair.missing(
                    examplemod$x, xpos, this.ignoreFirstMove, examplemod$firstX);
            accumulatedDY += MouseInputRepair.missing(
                    examplemod$y, ypos, this.ignoreFirstMove, examplemod$firstY);
            // After the missing amounts are added, the handler's position jumps to the observed
            // one, so the next vanilla delta is measured from there.
            xpos = examplemod$x;
            ypos = examplemod$y;
            // Cleared so that the next move is not dropped as a first move, now that it has been
            // counted.
            ignoreFirstMove = false;
        }
        // Reset on every pass, repaired or not, so the next onMove records a new first position.
        examplemod$observed = false;
    }

    @Inject(
            method = "handleAccumulatedMovement()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MouseHandler;"
                    + "turnPlayer(D)V")
    )
    private void examplemod$beforeTurn(CallbackInfo callback) {
        // Cleared just before turnPlayer is invoked; the TAIL handler sets it again only if
        // turnPlayer reaches its final return.
        examplemod$turnFinished = false;
    }

    @Inject(
            method = "turnPlayer(D)V",
            at = @At("TAIL")
    )
    private void examplemod$completedTurn(double movementTime, CallbackInfo callback) {
        // An early return or cancellation in turnPlayer skips this, leaving the flag false.
        examplemod$turnFinished = true;
    }

    @Inject(
            method = "handleAccumulatedMovement()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MouseHandler;"
                    + "turnPlayer(D)V", shift = At.Shift.AFTER)
    )
    private void examplemod$recoverCancelledTurn(CallbackInfo callback) {
        // Nothing is recovered when turnPlayer finished, repair is off, or both deltas are zero.
        if (examplemod$turnFinished || !examplemod$canRepair()
                || (accumulatedDX == 0 && accumulatedDY == 0)) {
            return;
        }

        // The turn event is fired again to get a sensitivity that listeners may have changed;
        // false passes the cinematic-camera flag as off.
        CalculatePlayerTurnEvent eventOptions = ClientHooks.getTurnPlayerValues(
                minecraft.options.sensitivity().get(), false);
        double sensitivity = eventOptions.getMouseSensitivity();
        // scale adjusts the sensitivity, taking account of whether the player is scoping.
        sensitivity = MouseInputRepair.scale(sensitivity, minecraft.player.isScoping());

        // Example: accumulatedDX 10 with sensitivity 0.5 gives yaw 5; with invert Y on,
        // accumulatedDY 4 gives pitch 4 × 0.5 × -1 = -2.
        double yaw = accumulatedDX * sensitivity;
        double pitch = accumulatedDY * sensitivity
                * (minecraft.options.invertYMouse().get() ? -1 : 1);
        AttackTurningController.beforeMouseTurn(yaw, pitch);
        // Deltas are zeroed only when the controller takes the turn; otherwise they are left as
        // they are.
        if (AttackTurningController.mouseTurn(minecraft.player, yaw, pitch)) {
            // The tutorial hears of the turn, as it does from a turn that runs to its end.
            minecraft.getTutorial().onMouse(yaw, pitch);
            accumulatedDX = 0;
            accumulatedDY = 0;
        }
    }
}
