/*
 * Connects mouse input and a combat facing state while first-person live look is on. mouseTurn
 * applies mouse deltas straight to the player's rotation and returns false when the caller should
 * handle the turn instead. tickVehicle reconciles yaw with a ridden vehicle. synchronizeFacing
 * steps the shared FacingContinuity toward the player's yaw each call and writes the result back
 * through the reflection helper. That continuity and trackedPatch are reset when live look stops,
 * when the state is missing, constrained or target-locked, when the player is riding, or when the
 * patch object changes.
 */
package com.example.examplemod;

import com.example.examplemod.compat.VehicleCompatibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class AttackTurningController {
    private static final FacingContinuity FACING = new FacingContinuity();
    private static Object trackedPatch;
    /**
     * yRotO is shifted by the same amount as yRot, so interpolation between ticks does not show
     * the correction as a swing.
     */
    public static void tickVehicle() { LocalPlayer player=Minecraft.getInstance().player; if (liveLookActive()&&player.isPassenger()){float before=player.getYRot(),vehicleYaw=VehicleCompatibility.yaw(player,1);float result=VehicleLook.reconcile(before,vehicleYaw,0.05);player.setYRot(result);player.yRotO+=result-before;} }
    public static boolean liveLookActive(){return FirstPersonState.active()&&Config.EPIC_FIGHT_CAMERA.get()&&Config.LIVE_LOOK.get();}
    /**
     * Any mouse movement drops a target lock unless the config respects it. A zero delta leaves
     * the lock in place.
     */
    public static void beforeMouseTurn(double dx,double dy){if(!liveLookActive()||Config.RESPECT_TARGET_LOCK.get()||dx==0&&dy==0)return;EpicFightMotionReflection.State state=EpicFightMotionReflection.state(Minecraft.getInstance().player);if(state!=null&&state.targetLocked())EpicFightMotionReflection.releaseTarget(state);}
    /**
     * Each delta unit turns 0.15 degrees, and pitch stays within ±90. The previous-tick values
     * move by the same amounts, so the turn applies without interpolated lag. Head yaw is snapped
     * to the body.
     */
    public static boolean mouseTurn(LocalPlayer player,double deltaX,double deltaY){if(!liveLookActive()||player!=Minecraft.getInstance().player||!Double.isFinite(deltaX)||!Double.isFinite(deltaY))return false;EpicFightMotionReflection.State state=EpicFightMotionReflection.state(player);if(state==null||state.targetLocked())return false;float yaw=(float)deltaX*0.15f,pitch=(float)deltaY*0.15f;player.setXRot(Mth.clamp(player.getXRot()+pitch,-90,90));if(player.isPassenger())yaw=VehicleLook.turn(player.getYRot(),VehicleCompatibility.yaw(player,1),yaw);player.setYRot(player.getYRot()+yaw);player.xRotO=Mth.clamp(player.xRotO+pitch,-90,90);player.yRotO+=yaw;player.yHeadRotO+=yaw;player.yHeadRot=player.getYRot();return true;}
    public static void synchronizeFacing(LocalPlayer player){
        if(!liveLookActive()||player!=Minecraft.getInstance().player){FACING.clear();trackedPatch=null;return;}
        EpicFightMotionReflection.State state=EpicFightMotionReflection.state(player);
        if(state==null||state.constrained()||state.targetLocked()||player.isPassenger()){FACING.clear();trackedPatch=null;return;}
        // A new patch object must not inherit continuity built for the old one.
        if(trackedPatch!=state.patch()){FACING.clear();trackedPatch=state.patch();}
        FacingContinuity.Step step=FACING.update(state.action(),state.yaw(),player.getYRot(),0.05,Config.TURN_MODE.get(),Config.TURN_SPEED.get(),Config.TURN_RESPONSE.get());
        if(!step.synchronize())return;
        // The facing is written only when it differs by more than 1e-4 or a release is due.
        if(Math.abs(step.yaw()-state.yaw())>1.0e-4F||step.release())EpicFightMotionReflection.face(state,step.yaw());
        player.yBodyRot=step.yaw();player.yHeadRot=player.getYRot();
        // The release comes after the final yaw has been written.
        if(step.release())EpicFightMotionReflection.releaseFacing(state);
    }
    private AttackTurningController(){}
}
