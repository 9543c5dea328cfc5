package com.example.examplemod;

import java.util.ArrayDeque;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Causal comfort limiter for the animation's camera rotation; mouse look never reaches it. Speed and
 * roll are compressed progressively above their onsets and capped by the hard ceilings. Speed,
 * acceleration and the spin budget raise a protection level that lets CoherentMotion damp
 * incoherent motion and slows the catch-up to the animation.
 */
public final class ExtremeMotionLimiter {
    /**
     * Onsets (900 deg/s, roll 720 deg/s, 14000 deg/s²) scale with threshold. accelerationScale
     * multiplies the acceleration onset and spinWindowScale the 450 ms spin window.
     */
    public record Settings(boolean enabled, double threshold, double damping, double maxSpeed, double maxRollSpeed,
                           double spinBudget, double accelerationScale, double spinWindowScale) {}
    /** The animation's measured angular speed in deg/s. */
    public record Metrics(double speed) {}

    /**
     * One step's timestamp and its degrees of travel, kept so the spin window can drop old steps.
     */
    private record Travel(double time, double degrees) {}

    private final CoherentMotion coherent = new CoherentMotion();
    private final ArrayDeque<Travel> travel = new ArrayDeque<>();
    /** How far the output trails the animation: a rotation vector in degrees, in the parent frame. */
    private final Vector3f lag = new Vector3f();
    private Vector3f lastVelocity;
    private Quaternionf previous;
    private double lastTime, path, protection;
    private Metrics metrics = new Metrics(0);

    public void clear() {
        coherent.clear(); travel.clear(); lag.zero(); lastVelocity = null; previous = null;
        path = protection = 0; metrics = new Metrics(0);
    }

    public boolean structuredTrajectory() { return coherent.structured(); }

    public Metrics metrics() { return metrics; }

    public Quaternionf update(double time, Quaternionf rotation, boolean active, Settings settings) {
        // When the limiter is inactive or disabled, all state is reset, so the next active sample
        // passes through as a fresh start.
        if (!active || !settings.enabled()) { clear(); return new Quaternionf(rotation); }
        // The first sample after clear() passes through: there is no dt and no lag yet.
        if (previous == null) { previous = new Quaternionf(rotation); lastTime = time; return new Quaternionf(rotation); }
        double dt = time - lastTime;
        // When dt is 1e-8 or less (a repeated or backward time), the step is skipped, but the
        // existing lag is still applied.
        if (dt > 1.0E-8) step(time, dt, new Quaternionf(rotation).normalize(), settings);
        // The output is the animation rotated back by the lag, with degrees turned into radians: a
        // lag of 10 degrees removes 10 degrees.
        return RotationPath.rotation(new Vector3f(lag).mul((float) -Math.toRadians(1))).mul(rotation).normalize();
    }

    private void step(double time, double dt, Quaternionf rotation, Settings settings) {
        // Same conventions as PhaseTrajectory: parent-frame velocity, roll is its z share, and
        // damping relative to the default 0.8 scales the progressive limits.
        Vector3f velocity = previous.transform(RotationPath.between(previous, rotation)).mul((float) (Math.toDegrees(1) / dt));
        // Damping is measured against the default 0.8 and clamped: 0.8 gives 1, 0.1 gives .25, and
        // 2 gives 1.875.
        double threshold = settings.threshold(), damping = Math.clamp(settings.damping() / .8, .25, 1.875);
        double speed = velocity.length();
        // On the first step there is no earlier velocity, so acceleration counts as 0.
        double acceleration = lastVelocity == null ? 0 : velocity.distance(lastVelocity) / dt;
        // Path length, not net angle, fills the spin budget, so back-and-forth motion counts too.
        travel.add(new Travel(time, speed * dt)); path += speed * dt;
        while (travel.peek().time < time - .45 * settings.spinWindowScale()) path -= travel.remove().degrees;
        // Each ratio is 1 at its own onset, so pressure is above 0 only past some onset. At
        // threshold 1, a speed of 1350 deg/s gives .5.
        double pressure = Math.max(Math.max(speed / (900 * threshold), Math.abs(velocity.z) / (720 * threshold)),
                Math.max(acceleration / (14_000 * threshold * settings.accelerationScale()),
                        path * damping / settings.spinBudget())) - 1;
        // wanted stays in [0, 1): pressure .5 with damping 1 gives 1 - e^-1, about .63.
        double wanted = 1 - Math.exp(-2 * damping * Math.max(0, pressure));
        // Protection builds in about 30 ms and releases over 250 ms; once negligible it is exactly
        // off, so ordinary motion passes unchanged.
        protection += (wanted - protection) * -Math.expm1(-dt / (wanted > protection ? .03 : .25));
        if (wanted == 0 && protection < 1.0E-3) protection = 0;
        // Motion back toward the trailing output first pays back the lag and is not new motion: the
        // output need not move for it, so a swing's return never drives the view further away.
        Vector3f fresh = new Vector3f(velocity);
        // back is the part of velocity pointing against the lag. Adding at most trailing/dt repays
        // no more than the whole lag in one step.
        float trailing = lag.length(), back = trailing < 1.0E-6F ? 0 : -velocity.dot(lag) / trailing;
        if (back > 0) fresh.fma((float) Math.min(back, trailing / dt) / trailing, lag);
        Vector3f output = coherent.filter(time, dt, fresh, protection);
        // A mostly rolling motion lowers the onset: a roll share of .9 gives 800 * threshold
        // instead of 900.
        double filtered = output.length(), onset = Math.min(900, 720 / share(output)) * threshold;
        double excess = Math.max(0, filtered - onset);
        // Progressive compression above the onset; damping sets how hard it bites.
        double animated = filtered - excess + excess / (1 + damping * excess / onset);
        if (excess > 0) output.mul((float) (animated / filtered));
        // The catch-up to the animation only fills the headroom below the onset; the hard ceilings
        // hold for the sum.
        output.fma((float) (-Math.expm1(-dt / Math.max(1.0E-9, .2 * protection)) / dt), lag);
        double share = share(output), length = output.length();
        // The hard ceilings always hold. The soft part is the larger of animated and the onset, so
        // catch-up never pushes past what the animation or the onset allows.
        double cap = Math.min(Math.min(settings.maxSpeed(), settings.maxRollSpeed() / share),
                Math.max(animated, Math.min(900, 720 / share) * threshold));
        if (length > cap) output.mul((float) (cap / length));
        // The lag grows by what the animation moved minus what the output moved. Subtracting into
        // a new vector leaves velocity intact for lastVelocity.
        lag.add(velocity.sub(output, new Vector3f()).mul((float) dt));
        // A whole turn of lag leaves the pose unchanged; dropping it keeps the output from spinning
        // extra turns to catch up, while a lag under one turn still completes in its own direction.
        float lagDegrees = lag.length();
        // A lag of 370 degrees becomes 10 degrees in the same direction.
        if (lagDegrees >= 360) lag.mul((lagDegrees - 360) / lagDegrees);
        lastVelocity = velocity; previous = rotation; lastTime = time;
        metrics = new Metrics(speed);
    }

    /** Roll share of a velocity: its z component over its length, at least 0.01. */
    private static double share(Vector3f velocity) {
        double length = velocity.length();
        // A velocity of zero counts as share .01, so roll limits divided by it stay finite:
        // 720/.01 is 72000.
        return length < 1.0E-9 ? .01 : Math.max(.01, Math.abs(velocity.z) / length);
    }
}
