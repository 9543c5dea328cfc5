/*
 * Eases a captured relative rotation back to identity. begin sets the start time and duration,
 * sample slerps with smoothstep, and clear resets it.
 */
package com.example.examplemod;

import org.joml.Quaternionf;

public final class AnimationRelease {
    private Quaternionf from = new Quaternionf(); private double started, duration;
    /**
     * The duration is at least 1.5 s per full turn. For example, 90 degrees lasts at least 0.375
     * s.
     */
    public void begin(Quaternionf finalRelative,double time,double transition){from.set(finalRelative).normalize();started=time;duration=Math.max(transition,1.5*RotationPath.vector(from).length()/Math.toRadians(360));}
    public Quaternionf sample(double time){float t;if(duration<=0)t=1;else{float x=(float)Math.clamp((time-started)/duration,0,1);t=x*x*(3-2*x);}return new Quaternionf(from).slerp(new Quaternionf(),t).normalize();}
    public void clear(){from.identity();duration=0;}
}
