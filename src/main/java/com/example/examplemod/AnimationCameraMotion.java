/*
 * Turns an animation's camera rotation and eye offset into a smoothed camera sample on every
 * update. Between calls it keeps the previous target, an accumulated scaled rotation and the last
 * eye offset. Call clear or startFrom before a new sequence, because a null previousTarget makes
 * the next update set the rotation outright. When mobility or stabilization switches on or off, it
 * marks a transition start. Leaving mobility fades the last pose to identity. Entering mobility
 * fades out a correction that hides the jump.
 */
package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AnimationCameraMotion {
    public enum RollSkillMode { STABILIZED, FOLLOW_ANIMATION }
    public record Settings(double follow,double roll,double position,double smoothness,double positionSmoothness,double transition){public static Settings defaults(){return new Settings(1,1,1,0.065,0.055,0.22);}}
    public record Sample(Quaternionf rotation, Vector3f position) {}
    private static final double RELEASE_RETURN_TIME = 0.22;
    private Quaternionf previousTarget, scaled, releaseFrom, referenceCorrection = new Quaternionf();
    private Vector3f lastPosition = new Vector3f(), releasePosition = new Vector3f();
    private double lastTime, changedAt;
    private boolean wasActive, wasStabilized;
    public void clear(){previousTarget=scaled=releaseFrom=null;referenceCorrection.identity();lastPosition.zero();releasePosition.zero();}
    public void startFrom(Quaternionf animation,double time){clear();previousTarget=new Quaternionf(animation);scaled=new Quaternionf(animation);wasActive=false;wasStabilized=false;lastTime=time;}
    /**
     * Any action gives false. Otherwise a dodge gives true, and so does movement, but only with no
     * shooter attack and no mobile attack active.
     */
    public static boolean mobility(boolean action,boolean dodge,boolean movement,boolean potentialShooterAttack,boolean mobileAttackActive){return !action&&(dodge||movement&&!potentialShooterAttack&&!mobileAttackActive);}
    /**
     * The stabilization weight is 1.0 only when mobility, stabilize and STABILIZED mode all hold,
     * and 0.0 otherwise.
     */
    public Sample update(double time,Quaternionf targetRaw,Vector3f targetEye,Vector3f maintain,boolean mobility,boolean stabilize,RollSkillMode mode,Settings settings){return update(time,targetRaw,targetEye,maintain,mobility,stabilize,mode,settings,mobility&&stabilize&&mode==RollSkillMode.STABILIZED?1.0:0.0);}
    /**
     * dt is 0 on the first call and is clamped so a clock that runs backwards never gives a
     * negative value. Without mobility, the target is identity and the eye offset is zero.
     */
    public Sample update(double time,Quaternionf targetRaw,Vector3f targetEye,Vector3f maintain,boolean mobility,boolean stabilize,RollSkillMode mode,Settings settings,double rollStabilization){double dt=previousTarget==null?0:Math.max(0,time-lastTime);boolean activeStabilized=mobility&&rollStabilization>1.0e-4;Quaternionf target=mobility?new Quaternionf(targetRaw):new Quaternionf();if(activeStabilized)target.slerp(stabilized(targetRaw),(float)Math.clamp(rollStabilization,0,1));Vector3f eye=mobility?new Vector3f(targetEye).sub(maintain).mul((float)settings.position):new Vector3f();if(activeStabilized)eye.lerp(stabilizedPosition(eye,targetRaw),(float)rollStabilization);
        // On release, the last target and eye are captured so they can fade out. On activation,
        // the code stores previous × inverse(new target), so at fade 0 the corrected target equals
        // the old one.
        if(previousTarget!=null&&(mobility!=wasActive||activeStabilized!=wasStabilized)){changedAt=time;if(!mobility){releaseFrom=new Quaternionf(previousTarget);releasePosition.set(lastPosition);}else referenceCorrection.set(previousTarget).mul(new Quaternionf(target).conjugate()).normalize();}
        // A release lasts at least its angle divided by 360 degrees per second. For example, a
        // 180-degree release lasts at least 0.5 s. The fade uses smoothstep easing.
        double effectiveTransition=settings.transition;if(!mobility&&releaseFrom!=null)effectiveTransition=Math.max(effectiveTransition,RotationPath.vector(releaseFrom).length()/Math.toRadians(360.0));float progress=effectiveTransition<=0?1:(float)Math.clamp((time-changedAt)/effectiveTransition,0,1);float fade=progress*progress*(3-2*progress);
        if(!mobility&&releaseFrom!=null){target.set(releaseFrom).slerp(new Quaternionf(),fade);eye.set(releasePosition).mul(1-fade);}else if(mobility){target.premul(new Quaternionf(referenceCorrection).slerp(new Quaternionf(),fade));}
        // The first update sets scaled directly. Later updates add only the change since
        // previousTarget, scaled by follow (and by roll on z) and carried into previousTarget's
        // frame. Once a release has finished, the remaining rotation decays toward identity with a
        // 0.22 s time constant, capped at 120 degrees per second.
        if(previousTarget==null){Vector3f vector=RotationPath.vector(target).mul((float)settings.follow);vector.z*=(float)settings.roll;scaled=RotationPath.rotation(vector);}else if(dt>0){Vector3f delta=RotationPath.between(previousTarget,target).mul((float)settings.follow);delta.z*=(float)settings.roll;previousTarget.transform(delta);scaled.premul(RotationPath.rotation(delta)).normalize();if(!mobility&&progress>=1){Vector3f tail=RotationPath.between(scaled,new Quaternionf());float length=tail.length();if(length>1.0e-6){scaled.mul(RotationPath.rotation(tail.mul((float)(Math.min(length*-Math.expm1(-dt/RELEASE_RETURN_TIME),Math.toRadians(120)*dt)/length)))).normalize();}}}
        // Copies are returned so callers cannot change scaled.
        previousTarget=new Quaternionf(target);lastPosition.set(eye);lastTime=time;wasActive=mobility;wasStabilized=activeStabilized;return new Sample(new Quaternionf(scaled),new Vector3f(maintain).add(eye));
    }
    /**
     * Builds a small tilt: up to 3 degrees of pitch from the forward axis's vertical part and 2
     * degrees of roll from the right axis's vertical part. The one-argument overload squashes each
     * axis with tanh into ±0.12, ±0.14 and ±0.20.
     */
    private static Quaternionf stabilized(Quaternionf raw){Vector3f forward=raw.transform(new Vector3f(0,0,-1)), right=raw.transform(new Vector3f(1,0,0));return new Quaternionf().rotateX((float)Math.toRadians(3)*forward.y).rotateZ((float)Math.toRadians(2)*right.y);}    public static Vector3f stabilizedPosition(Vector3f source){return new Vector3f((float)(0.12*Math.tanh(source.x/0.12)),(float)(0.14*Math.tanh(source.y/0.14)),(float)(0.20*Math.tanh(source.z/0.20)));}
    /**
     * The blend weight rises as the up axis's y falls from 0.866 to 0.259, or as |source.y| grows
     * from 0.35 to 0.8. The larger of the two wins and is then smoothstepped.
     */
    public static Vector3f stabilizedPosition(Vector3f source,Quaternionf orientation){float alignment=orientation.transform(new Vector3f(0,1,0)).y;double orientationIntent=Math.clamp((0.866-alignment)/0.607,0,1);double translationIntent=Math.clamp((Math.abs(source.y)-0.35)/0.45,0,1);double weight=Math.max(orientationIntent,translationIntent);float blend=(float)(weight*weight*(3-2*weight));return new Vector3f(source).lerp(stabilizedPosition(source),blend);}    }
