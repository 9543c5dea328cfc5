/*
 * Holds an animation's position at two ticks 0.05 s apart and estimates timing from the speed
 * between them.
 */
package com.example.examplemod;

public record AnimationTiming(double previous,double current,double duration,boolean reversed,boolean valid,double finalContact) {
    public AnimationTiming(double previous,double current,double duration,boolean reversed,boolean valid){this(previous,current,duration,reversed,valid,Double.POSITIVE_INFINITY);}
    public static final AnimationTiming UNKNOWN=new AnimationTiming(0,0,0,false,false);
    /**
     * Invalid, stalled or non-finite speed gives infinity. Playback in reverse counts down to
     * zero. For example, previous 0.2, current 0.3, duration 1, partial 0.5 gives speed 2, now
     * 0.25 and 0.375 s left.
     */
    public double remaining(double partialTicks){double speed=Math.abs(current-previous)/0.05;if(!valid||speed<1.0e-6||!Double.isFinite(speed)||!(duration>0))return Double.POSITIVE_INFINITY;double now=previous+(current-previous)*Math.clamp(partialTicks,0,1);return Math.max(0,current<previous?now:duration-now)/speed;}
    /**
     * The window is 45% of a full play time, capped at 1.4.
     */
    public double window(){double speed=Math.abs(current-previous)/0.05;return !valid||!(speed>1.0e-6)?0:Math.min(1.4,duration/speed*0.45);}
    /**
     * Counts forward playback only. An infinite contact time (the default) or one past the
     * duration gives infinity.
     */
    public double contactRemaining(double partialTicks){double speed=(current-previous)/0.05;if(!valid||speed<=1.0e-6||!Double.isFinite(finalContact)||finalContact>duration)return Double.POSITIVE_INFINITY;return Math.max(0,finalContact-previous-(current-previous)*Math.clamp(partialTicks,0,1))/speed;}
}
