/*
 * Finds phases and spins in a time-sampled orientation track and turns them into a plan the camera
 * samples by time. The constructor normalizes the samples and collects boundary indices at the
 * track ends, at authored landmarks and at near-rest samples; it also measures the total arc and
 * the lowest up component. plan() detects spins and lets bursts replace the spins they overlap. It
 * drops boundaries whose step would break the speed, acceleration or jerk limits, then builds
 * segments that either follow the source or are retimed by a quintic ease with budgeted whole
 * turns. Plan.sample evaluates a segment, a cue or a nested adjusted plan at a source time.
 */
package com.example.examplemod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Splits a sampled rotation track into phases and plans a smoothed, speed-limited camera target for each of them.
 */
public final class PhaseTrajectory {
    /**
     * Sample times in source seconds; binary searches assume they ascend.
     */
    private final double[] times;
    /**
     * Normalized copies of the caller's orientations, one per time.
     */
    private final Quaternionf[] source;
    /**
     * Sorted, unique sample indices that always include the first and last sample.
     */
    private final int[] boundaries;
    /** Source-time contact points. */
    private final double[] contacts;
    /**
     * Indices of the track ends and snapped landmarks; plan() starts its protected boundary set
     * from these.
     */
    private final Set<Integer> authored = new HashSet<>();
    /**
     * arc is the summed step angle in degrees; inversion is the smallest world-y of the rotated up
     * vector, starting at 1, so it goes negative once any sample turns upside down.
     */
    public final double arc, inversion;

    /**
     * Same as the full constructor, with no contact times.
     */
    public PhaseTrajectory(double[] times, Quaternionf[] source, double[] landmarks) { this(times, source, landmarks, new double[0]); }

    /**
     * Needs matching lengths and at least two samples. Landmarks that are non-finite or not
     * strictly inside the track are ignored; the others snap to a sample through index().
     */
    public PhaseTrajectory(double[] times, Quaternionf[] source, double[] landmarks, double[] contacts) {
        if (times.length != source.length || times.length < 2) throw new IllegalArgumentException("Empty trajectory");
        this.times = times.clone();
        this.source = Arrays.stream(source).map(q -> new Quaternionf(q).normalize()).toArray(Quaternionf[]::new);
        this.contacts = contacts.clone();
        TreeSet<Integer> marks = new TreeSet<>();
        marks.add(0);
        marks.add(times.length - 1);
        authored.add(0);
        authored.add(times.length - 1);
        // For example, with times {0, .4, .6, 1} a landmark of .5 snaps to index 2, the first
        // sample after it.
        for (double t : landmarks) if (Double.isFinite(t) && t > times[0] && t < times[times.length - 1]) { marks.add(index(t)); authored.add(index(t)); }
        double sum = 0, up = 1, lastPause = times[0];
        for (int i = 1; i < source.length; i++) {
            double step = RotationPath.between(this.source[i - 1], this.source[i]).length(); sum += step;
            up = Math.min(up, this.source[i].transform(new Vector3f(0, 1, 0)).y);
            // A pause is an interior sample whose speed both into it and out of it stays under
            // 12°/s, and which comes more than .18 s after the previous pause or the start.
            if (i > 1 && i + 1 < source.length && times[i] - lastPause > .18
                && step / (times[i] - times[i - 1]) < Math.toRadians(12)
                && RotationPath.between(this.source[i], this.source[i + 1]).length() / (times[i + 1] - times[i]) < Math.toRadians(12)) {
                marks.add(i);
                lastPause = times[i];
            }
        }
        arc = Math.toDegrees(sum);
        inversion = up;
        // The TreeSet leaves the indices sorted and without duplicates.
        boundaries = marks.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * An exact time returns its own index; otherwise the insertion point, which is the first later
     * sample, clamped so that times past the end map to the last index.
     */
    private int index(double time) {
        int i = Arrays.binarySearch(times, time);
        return i >= 0 ? i : Math.clamp(-i - 1, 0, times.length - 1);
    }

    /**
     * Slerps between the sample at or after time and its predecessor. Times before the start give
     * the first sample; past the end the fraction clamps to 1 and gives the last. The result is
     * always a fresh object that callers may mutate.
     */
    private Quaternionf source(double time) {
        int hi = index(time); if (hi == 0) return new Quaternionf(source[0]);
        int lo = hi - 1; return new Quaternionf(source[lo]).slerp(source[hi], (float) Math.clamp((time - times[lo]) / (times[hi] - times[lo]), 0, 1));
    }

    public Plan plan(double rate, ExtremeMotionLimiter.Settings settings) { return plan(rate, settings, 0); }

    public Plan plan(double rate, ExtremeMotionLimiter.Settings settings, double smoothness) { return plan(rate, settings, smoothness, false); }

    public Plan plan(double rate, ExtremeMotionLimiter.Settings settings, double smoothness, boolean reduceComboSpins) {
        return plan(rate, settings, smoothness, reduceComboSpins, false);
    }

    public Plan plan(double rate, ExtremeMotionLimiter.Settings settings, double smoothness, boolean reduceComboSpins, boolean forwardSpins) {
        // Ordinary spins use the fixed-axis detector; drifting candidates only matter as bursts
        // while the limiter is enabled.
        List<Spin> spins = spins(); List<Spin> faithful = new ArrayList<>(); List<Spin> cues = new ArrayList<>(); Set<Spin> bursts = new HashSet<>();
        if (settings.enabled()) {
            for (Spin candidate : spins(true)) {
                if (burst(candidate, rate, settings)) {
                    // A burst replaces every ordinary spin it overlaps.
                    spins.removeIf(old -> old.start < candidate.end && old.end > candidate.start);
                    spins.add(candidate);
                    bursts.add(candidate);
                }
            }
        }
        // Overlap replacement may append out of order; all later heuristics assume source order.
        spins.sort(Comparator.comparingDouble(Spin::start));
        // Indices in constraints can only be pruned when the other end of their pair is
        // unconstrained.
        Set<Integer> constraints = new HashSet<>(authored);
        TreeSet<Integer> candidates = new TreeSet<>();
        for (int b : boundaries) candidates.add(b);
        for (Spin spin : spins) {
            // The roll limit is divided by the axis's z share, so spins about z get the roll
            // limit; the .01 floor avoids division by zero. Example: maxSpeed 720, maxRollSpeed
            // 360 and axis.z 1 give 360°/s.
            double speedLimit = Math.toRadians(Math.min(settings.maxSpeed(), settings.maxRollSpeed() / Math.max(.01, Math.abs(spin.axis.z))));
            // Arc per source second times rate gives the speed during playback.
            double meanSpeed = spin.arc * Math.max(.01, rate) / (spin.end - spin.start);
            boolean burst = bursts.contains(spin);
            if (burst && !forwardSpins) cues.add(spin);
            // A non-burst spin is followed as is when it rounds to exactly one turn or its mean
            // speed fits the limit.
            if (!burst && (Math.rint(spin.arc / (Math.PI * 2)) == 1 || meanSpeed <= speedLimit)) {
                faithful.add(spin);
            } else if (settings.enabled()) {
                // A limited spin becomes one segment. Authored boundaries before the next spin
                // that differ from the spin's end pose by more than 1° lose their protection, so
                // pruning can merge them.
                candidates.removeIf(boundary -> times[boundary] > spin.start && times[boundary] < spin.end);
                double next = spins.stream().filter(s -> s.start > spin.end).mapToDouble(s -> s.start).min().orElse(times[times.length - 1]);
                constraints.removeIf(boundary -> times[boundary] > spin.end && times[boundary] < next
                    && RotationPath.between(source[index(spin.end)], source[boundary]).length() > Math.toRadians(1));
            }
            // Every spin's endpoints become protected candidate boundaries, even for faithful
            // spins.
            int lo = index(spin.start), hi = index(spin.end); candidates.add(lo); candidates.add(hi); constraints.add(lo); constraints.add(hi);
        }
        List<Integer> selected = new ArrayList<>(candidates);
        if (settings.enabled()) {
            int i = 1;
            while (i < selected.size()) {
                int lo = selected.get(i - 1), hi = selected.get(i);
                double angle = Math.toDegrees(RotationPath.between(source[lo], source[hi]).length());
                double duration = (times[hi] - times[lo]) / Math.max(.01, rate);
                // The factors are the quintic smoothstep's peak speed, acceleration and jerk per
                // unit angle (1.875, about 5.774 and 60). Example: 90° with maxSpeed 360 needs
                // max(.469, .360, .407) = .469 s.
                double needed = Math.max(1.875 * angle / settings.maxSpeed(), Math.max(Math.sqrt(5.774 * angle / 4_000), Math.cbrt(60 * angle / 80_000)));
                // Drop an unconstrained boundary when the step to its neighbour is too fast, then recheck from the previous pair.
                if (duration < needed && (!constraints.contains(lo) || !constraints.contains(hi))) {
                    // Removes whichever end is unconstrained, preferring lo. The first and last
                    // indices stay protected, so the plan always spans the whole track.
                    selected.remove(!constraints.contains(lo) ? i - 1 : i);
                    // The pair before the removed index changed, so it is checked again.
                    i = Math.max(1, i - 1);
                    continue;
                }
                i++;
            }
        }
        // At least the two end boundaries survive, so there is always at least one segment.
        int[] plannedBoundaries = selected.stream().mapToInt(Integer::intValue).toArray(); Segment[] segments = new Segment[plannedBoundaries.length - 1];
        for (int k = 0; k < segments.length; k++) {
            // The segment is resampled at 160 steps per source second; for example, .5 s gives 80
            // steps.
            int lo = plannedBoundaries[k], hi = plannedBoundaries[k + 1]; Vector3f sum = new Vector3f(); Vector3f previousVelocity = null; double length = 0, peak = 0, acceleration = 0; int steps = Math.max(1, (int) Math.ceil((times[hi] - times[lo]) * 160));
            double stepTime = (times[hi] - times[lo]) / steps;
            Quaternionf previous = source[lo];
            for (int i = 1; i <= steps; i++) {
                // Each step's rotation vector is rotated by the previous pose before it is summed;
                // peak is in playback units because of the rate factor.
                Quaternionf next = source(times[lo] + stepTime * i); Vector3f v = previous.transform(RotationPath.between(previous, next)); length += v.length(); sum.add(v); peak = Math.max(peak, v.length() / stepTime * rate);
                Vector3f velocity = new Vector3f(v).mul((float) (rate / stepTime));
                if (previousVelocity != null) acceleration = Math.max(acceleration, velocity.distance(previousVelocity) * rate / stepTime);
                previousVelocity = velocity; previous = next;
            }
            // Coherence is net rotation over path length: 1 when every step shares one direction,
            // and 0 for two equal, opposite steps.
            double coherence = length > 1e-6 ? sum.length() / length : 1;
            Vector3f axis = sum.lengthSquared() > 1e-9 ? sum.normalize() : new Vector3f(0, 1, 0);
            double duration = (times[hi] - times[lo]) / Math.max(.01, rate);
            double maxSpeed = Math.toRadians(Math.min(settings.maxSpeed(), settings.maxRollSpeed() / Math.max(.01, Math.abs(axis.z))));
            // A segment follows the source when the limiter is off, when it is coherent and within
            // speed, or when its acceleration is under the threshold-scaled limit and one of the
            // speed cases holds.
            boolean retain = !settings.enabled() || (coherence > .94 && peak <= maxSpeed * 1.0001)
                || (acceleration < Math.toRadians(14_000 * settings.threshold()) && (peak < Math.min(maxSpeed, Math.toRadians(360 * settings.threshold()))
                || (length < Math.toRadians(70) && peak < maxSpeed) || (coherence > .94 && peak <= Math.min(maxSpeed, Math.toRadians(900 * settings.threshold())))));
            // Segments inside a faithful spin follow the source directly.
            for (Spin spin : faithful) if (times[lo] >= spin.start && times[hi] <= spin.end) retain = true;
            // Short, slow segments after a cue follow the source directly as well.
            if (length < Math.toRadians(70) && peak < maxSpeed && cues.stream().anyMatch(cue -> cue.end <= times[lo])) retain = true;
            // The rotation travelled along the segment axis, summed over the original samples.
            double signed = 0; for (int i = lo + 1; i <= hi; i++) signed += source[i - 1].transform(RotationPath.between(source[i - 1], source[i])).dot(axis);
            Vector3f end = source[lo].transform(RotationPath.between(source[lo], source[hi]));
            // Whole turns travelled beyond the direct rotation to the segment's end.
            int turns = (int) Math.rint((signed - end.dot(axis)) / (Math.PI * 2));
            // Damping relative to the default 0.8 scales the acceleration, jerk and spin limits.
            double damping = Math.clamp(settings.damping() / .8, .25, 1.875);
            // These invert the pruning formulas: the largest angle a quintic ease over this
            // duration can cover within the speed, acceleration and jerk limits, further capped by
            // the spin budget.
            double budget = Math.min(maxSpeed * duration / 1.875, Math.toRadians(4_000 / damping) * duration * duration / 5.774);
            budget = Math.min(budget, Math.toRadians(80_000 / damping) * duration * duration * duration / 60);
            budget = Math.min(budget, Math.toRadians(settings.spinBudget() / damping) * duration / .45);
            // Segments with low coherence never add whole turns.
            if (coherence <= .78) turns = 0;
            int sourceTurns = turns;
            while (turns != 0 && new Vector3f(end).fma((float) (turns * 2 * Math.PI), axis).length() > budget) turns -= Integer.signum(turns);
            for (Spin spin : spins) if (times[lo] == spin.start && times[hi] == spin.end && sourceTurns > 0) {
                // A segment matching a source spin keeps at least the smallest full turn that stays under the speed limit.
                int minTurns = (int) Math.ceil((Math.PI * 2 - end.dot(axis) - Math.toRadians(0.5)) / (Math.PI * 2));
                double excursion = new Vector3f(end).fma((float) (minTurns * 2 * Math.PI), axis).length();
                if (minTurns <= sourceTurns && 1.875 * excursion / duration <= maxSpeed) turns = Math.max(turns, minTurns);
            }
            // Boundary velocities start at zero and are only filled in where retained and retimed
            // segments meet.
            segments[k] = new Segment(lo, hi, axis, turns, retain, length, coherence, new Vector3f(), new Vector3f());
        }
        // Where a retained segment meets a retimed one, both share the source velocity so the transition has no corner.
        for (int k = 1; k < segments.length; k++) {
            Segment before = segments[k - 1], after = segments[k]; if (before.retain == after.retain) continue;
            // The difference step is at most 1/160 s and at most a quarter of the shorter
            // neighbouring segment.
            double t = times[after.lo], h = Math.min(0.00625, Math.min(t - times[before.lo], times[after.hi] - t) * .25);
            // The one-sided difference is taken on the retained segment's side, backward when the
            // earlier segment is retained.
            Quaternionf a = source(before.retain ? t - h : t), b = source(before.retain ? t : t + h);
            Vector3f velocity = a.transform(RotationPath.between(a, b)).div((float) h);
            // The velocity is per source second, so the playback limit is divided by rate.
            double cap = Math.toRadians(settings.maxSpeed()) / Math.max(.01, rate);
            if (velocity.length() > cap) velocity.normalize().mul((float) cap);
            // Segment records keep these vectors mutable, so setting them updates both neighbours.
            before.endVelocity.set(velocity); after.startVelocity.set(velocity);
        }
        List<Spin> reduced = new ArrayList<>();
        // Forward mode takes every spin; otherwise only spins followed by a later contact and further motion are reduced.
        if ((reduceComboSpins || forwardSpins) && settings.enabled()) for (Spin spin : spins) {
            // Only contacts more than .04 s after the spin's end count.
            boolean laterStrike = Arrays.stream(contacts).anyMatch(contact -> contact > spin.end + .04);
            double laterArc = 0; for (int j = index(spin.end) + 1; j < source.length; j++) laterArc += RotationPath.between(source[j - 1], source[j]).length();
            if (forwardSpins || (laterStrike && laterArc > Math.toRadians(20))) reduced.add(spin);
        }
        Plan adjustedPlan = null;
        if (!reduced.isEmpty()) {
            Quaternionf[] adjusted = new Quaternionf[source.length];
            for (int i = 0; i < adjusted.length; i++)
                adjusted[i] = forwardSpins ? forward(times[i], source[i], reduced) : reduce(times[i], source[i], reduced);
            // The nested plan gets the planned boundaries as landmarks and no contacts. Both
            // reduction flags are false, so it makes no further nested plan.
            adjustedPlan = new PhaseTrajectory(times, adjusted, Arrays.stream(plannedBoundaries).mapToDouble(boundary -> times[boundary]).toArray())
                .plan(rate, settings, smoothness, false);
        }
        // The smoothing window is clamped to 0..0.5 and scaled by rate into source seconds.
        return new Plan(segments, plannedBoundaries, Math.clamp(smoothness, 0, .5) * Math.max(.01, rate), rate, reduced, spins, cues, adjustedPlan);
    }

    /**
     * untilLandmark is in playback seconds; velocity is only set by sample().
     */
    public record Frame(Quaternionf source, Quaternionf target, boolean cinematic, Object owner, double untilLandmark, Vector3f velocity) {
        public Frame(Quaternionf source, Quaternionf target, boolean cinematic) { this(source, target, cinematic, null, Double.POSITIVE_INFINITY, null); }

        public Frame(Quaternionf source, Quaternionf target, boolean cinematic, Object owner, double untilLandmark) { this(source, target, cinematic, owner, untilLandmark, null); }

        /** Re-expresses this frame relative to the given neutral orientation. */
        public Frame relative(Quaternionf neutral) {
            // The velocity is rotated by the neutral's conjugate into the same frame.
            return new Frame(CameraMath.relativeHead(source, neutral), CameraMath.relativeHead(target, neutral), cinematic, owner, untilLandmark,
                velocity == null ? null : new Quaternionf(neutral).conjugate().transform(new Vector3f(velocity)));
        }
        /**
         * Applies the offset target·source⁻¹ to a live pose; when target equals source, the live
         * pose comes back unchanged apart from normalization.
         */
        public Quaternionf apply(Quaternionf liveSource) {
            return new Quaternionf(target).mul(new Quaternionf(source).conjugate()).mul(liveSource).normalize();
        }
    }
    /**
     * lo and hi are sample indices, arc is the path length in radians, and the velocities are per
     * source second.
     */
    private record Segment(int lo, int hi, Vector3f axis, int turns, boolean retain, double arc, double coherence, Vector3f startVelocity, Vector3f endVelocity) {}
    /**
     * As an inner class, a plan reads the enclosing trajectory's times and samples.
     */
    public final class Plan {
        private final Segment[] segments; private final int[] marks; private final double smoothing, rate; private final List<Spin> reduced, spins, cues; private final Plan adjustedPlan;
        /** True when the plan contains no spins. */
        public boolean downwardAssistAllowed() { return spins.isEmpty(); }
        private Plan(Segment[] segments, int[] marks, double smoothing, double rate, List<Spin> reduced, List<Spin> spins, List<Spin> cues, Plan adjustedPlan) {
            this.segments = segments; this.marks = marks; this.smoothing = smoothing; this.rate = Math.max(.01, rate); this.reduced = reduced; this.spins = spins; this.cues = cues; this.adjustedPlan = adjustedPlan;
        }
        /**
         * Velocity is a central difference over ±1/640 s, clamped to the track, so it becomes
         * one-sided at the ends, then scaled by rate to playback units.
         */
        public Frame sample(double time) {
            Frame result = pose(time);
            double lo = Math.max(times[0], time - 1 / 640.), hi = Math.min(times[times.length - 1], time + 1 / 640.);
            Vector3f velocity = new Vector3f();
            if (hi > lo) {
                Quaternionf a = pose(lo).target, b = pose(hi).target;
                velocity = a.transform(RotationPath.between(a, b)).mul((float) (rate / (hi - lo)));
            }
            return new Frame(result.source, result.target, result.cinematic, this, result.untilLandmark, velocity);
        }

        private Frame pose(double time) {
            time = Math.clamp(time, times[0], times[times.length - 1]);
            // index() returns the sample at or after time, so an exact mark b selects segment b,
            // and otherwise the preceding mark's segment is used.
            int b = Arrays.binarySearch(marks, index(time)); int k = b >= 0 ? Math.min(b, segments.length - 1) : Math.clamp(-b - 2, 0, segments.length - 1);
            // A time before that mark's sample steps back; for example, marks {0,5,9} and a time
            // between samples 4 and 5 give index 5, segment 1, then segment 0.
            Segment s = segments[k]; while (k > 0 && time < times[s.lo]) s = segments[--k];
            Quaternionf raw = source(time);
            // An adjusted plan supplies the target while the raw source pose is kept.
            if (adjustedPlan != null) {
                // The nested plan overrides cues and segments alike.
                Frame result = adjustedPlan.pose(time);
                return new Frame(raw, result.target, result.cinematic, this, result.untilLandmark);
            }
            // A cue plays one full turn about its axis, then eases back onto the source.
            for (Spin cue : cues) {
                if (time < cue.start) continue;
                Quaternionf start = source(cue.start);
                if (time <= cue.end) {
                    double u = (time - cue.start) / (cue.end - cue.start);
                    u *= u * u * (10 + u * (-15 + 6 * u));
                    // The turn about the cue axis is applied in front of the start pose; at u = 1
                    // it is a full circle and returns to the start pose.
                    Quaternionf target = new Quaternionf().rotationAxis((float) (Math.PI * 2 * u), cue.axis).mul(start).normalize();
                    return new Frame(raw, target, true, this, (cue.end - time) / rate);
                }
                // The ease-back ends at the next spin's start or .24 playback seconds after the
                // cue, whichever comes first.
                double next = spins.stream().filter(v -> v.start > cue.end).mapToDouble(v -> v.start).min().orElse(times[times.length - 1]);
                double finish = Math.min(next, cue.end + .24 * rate);
                double duration = finish - cue.end;
                if (time >= finish || duration <= 1e-5) continue;
                Quaternionf endpoint = source(cue.end);
                // offset is the rotation vector that carries the live source at cue end back to
                // the start pose, which the target held when the cue finished.
                Vector3f offset = RotationPath.vector(new Quaternionf(start).mul(new Quaternionf(endpoint).conjugate()));
                double h = Math.min(.001, duration * .1);
                // The offset's rate of change as the source moves on, so the blend can continue
                // that motion.
                Vector3f derivative = RotationPath.vector(new Quaternionf(start).mul(source(cue.end + h).conjugate())).sub(offset).div((float) h);
                double u = (time - cue.end) / duration, weight = 1 - u * u * u * (10 + u * (-15 + 6 * u));
                double tangent = u - 6 * u * u * u + 8 * Math.pow(u, 4) - 3 * Math.pow(u, 5);
                // weight fades the offset from 1 to 0, while the tangent basis, which has slope 1
                // at u = 0 and vanishes with its slope at u = 1, adds offset + (t −
                // end)·derivative to first order, so the target does not jump in velocity.
                Quaternionf target = RotationPath.rotation(new Vector3f(offset).mul((float) weight).fma((float) (duration * tangent), derivative)).mul(raw).normalize();
                return new Frame(raw, target, true, this, (finish - time) / rate);
            }
            // Retained segments follow the source through a small symmetric smoothing kernel.
            if (s.retain) {
                // The kernel reaches window/2 each side; limiting the window to twice the distance
                // to the nearer edge keeps every tap inside the segment.
                double window = Math.min(smoothing, Math.min(time - times[s.lo], times[s.hi] - time) * 2);
                Vector3f offset = new Vector3f();
                if (window > 1e-5) for (int step : new int[] { -2, -1, 1, 2 })
                    offset.fma(Math.abs(step) == 1 ? .25F : .0625F, RotationPath.between(raw, source(time + window * step / 4)));
                // Cinematic when the segment is coherent and longer than half a turn, or when the
                // time lies inside any spin.
                boolean cinematic = s.coherence > .94 && s.arc > Math.PI;
                for (Spin spin : spins) if (time >= spin.start && time <= spin.end) cinematic = true;
                return new Frame(raw, new Quaternionf(raw).mul(RotationPath.rotation(offset)).normalize(), cinematic, this, (times[s.hi] - time) / rate);
            }
            double u = Math.clamp((time - times[s.lo]) / (times[s.hi] - times[s.lo]), 0, 1);
            double phase = u * u * u * (10 + u * (-15 + 6 * u));
            // The retimed target slerps the end samples on the quintic phase, then adds the
            // budgeted whole turns about the segment axis in step with it.
            Quaternionf target = new Quaternionf(source[s.lo]).slerp(source[s.hi], (float) phase);
            target.premul(new Quaternionf().rotationAxis((float) (s.turns * 2 * Math.PI * phase), s.axis)).normalize();
            // Quintic Hermite basis terms carry the boundary velocities into the segment and vanish at both ends.
            double a = u - 6 * u * u * u + 8 * Math.pow(u, 4) - 3 * Math.pow(u, 5);
            // This basis vanishes at both ends with slope 0 at the start and 1 at the end; both
            // terms are scaled by the segment duration because velocities are per source second.
            double endBasis = -4 * u * u * u + 7 * Math.pow(u, 4) - 3 * Math.pow(u, 5);
            Vector3f tangent = new Vector3f(s.startVelocity).mul((float) (a * (times[s.hi] - times[s.lo])))
                .fma((float) (endBasis * (times[s.hi] - times[s.lo])), s.endVelocity);
            if (s.turns != 0 && s.coherence > .94) {
                // For wraps the boundary velocities fade out within a short window at each end of the segment.
                double width = Math.min(.08 * rate, (times[s.hi] - times[s.lo]) * .25);
                double first = Math.clamp((time - times[s.lo]) / width, 0, 1), last = Math.clamp(1 - (times[s.hi] - time) / width, 0, 1);
                double begin = first - 6 * Math.pow(first, 3) + 8 * Math.pow(first, 4) - 3 * Math.pow(first, 5);
                double finish = -4 * Math.pow(last, 3) + 7 * Math.pow(last, 4) - 3 * Math.pow(last, 5);
                // begin is zero after the first window and finish is zero before the last, so each
                // boundary velocity only acts near its own end.
                tangent.set(s.startVelocity).mul((float) (begin * width)).fma((float) (finish * width), s.endVelocity);
            }
            target.premul(RotationPath.rotation(tangent)).normalize();
            // Segments that wrap whole turns are reported as cinematic.
            return new Frame(raw, target, s.turns != 0, this, (times[s.hi] - time) / rate);
        }
        public int segmentCount() { return segments.length; }
        public int reducedComboSpins() { return reduced.size(); }
        /**
         * Planned boundaries as source times.
         */
        public double[] landmarks() { return Arrays.stream(marks).mapToDouble(i -> times[i]).toArray(); }
    }

    /**
     * Times are in source seconds and arc is the path length in radians; turns is floor((arc +
     * 5°)/2π), so runs from 330° to 355° count zero turns.
     */
    private record Spin(double start, double end, Vector3f axis, int turns, double arc) {}

    /**
     * Inside a spin, the pose eases between the samples at its endpoints on the quintic phase
     * instead of following the source; elsewhere the raw pose is copied.
     */
    private Quaternionf forward(double time, Quaternionf raw, List<Spin> spins) {
        for (Spin spin : spins) if (time > spin.start && time < spin.end) {
            // Blend directly between the spin's endpoint frames.
            double u = (time - spin.start) / (spin.end - spin.start);
            double phase = u * u * u * (10 + u * (-15 + 6 * u));
            return new Quaternionf(source[index(spin.start)]).slerp(source[index(spin.end)], (float) phase).normalize();
        }
        return new Quaternionf(raw);
    }

    /**
     * Only the first matching spin with at least one turn applies; elsewhere the raw pose is
     * copied.
     */
    private static Quaternionf reduce(double time, Quaternionf raw, List<Spin> spins) {
        for (Spin spin : spins) if (time > spin.start && time < spin.end && spin.turns > 0) {
            double u = (time - spin.start) / (spin.end - spin.start);
            double phase = u * u * u * (10 + u * (-15 + 6 * u));
            // Small extra rotation that peaks mid-spin and vanishes at both ends.
            double cue = Math.toRadians(18) * 64 * Math.pow(u * (1 - u), 3);
            // Unwind the spin's whole turns from the raw pose.
            return new Quaternionf().rotationAxis((float) (-spin.turns * 2 * Math.PI * phase + cue), spin.axis).mul(raw).normalize();
        }
        return new Quaternionf(raw);
    }

    /**
     * A burst must exceed two and a half turns, end at least .24 playback seconds before the track
     * does, peak above the speed limit between samples, and be followed by under 70° of motion.
     */
    private boolean burst(Spin spin, double rate, ExtremeMotionLimiter.Settings settings) {
        if (spin.arc <= Math.PI * 5 || times[times.length - 1] - spin.end < .24 * rate) return false;
        double peak = 0, tail = 0;
        for (int i = index(spin.start) + 1; i <= index(spin.end); i++) if (times[i] - times[i - 1] > 1e-5)
            peak = Math.max(peak, RotationPath.between(source[i - 1], source[i]).length() * rate / (times[i] - times[i - 1]));
        for (int i = index(spin.end) + 1; i < source.length; i++) tail += RotationPath.between(source[i - 1], source[i]).length();
        double speedLimit = Math.toRadians(Math.min(settings.maxSpeed(), settings.maxRollSpeed() / Math.max(.01, Math.abs(spin.axis.z))));
        return peak > speedLimit && tail < Math.toRadians(70);
    }

    /** Consecutive motion that turns about a nearly constant axis becomes one spin. */
    private List<Spin> spins() { return spins(false); }

    /**
     * With drifting set, the axis follows the accumulated rotation and each step must also stay close to the previous
     * step's direction.
     */
    private List<Spin> spins(boolean drifting) {
        // The loop runs one past the last sample, so a zero step closes the final run; samples
        // with nearly equal times are skipped.
        List<Spin> result = new ArrayList<>();
        int lo = 0; Vector3f axis = new Vector3f(), sum = new Vector3f(), lastDirection = new Vector3f(); double length = 0;
        for (int i = 1; i <= source.length; i++) {
            if (i < source.length && times[i] - times[i - 1] < 1e-5) continue;
            Vector3f v = i == source.length ? new Vector3f() : source[i - 1].transform(RotationPath.between(source[i - 1], source[i]));
            double size = v.length();
            // A run's first step is always aligned because the axis is still zero; the fixed mode
            // then needs a cosine above .92 to that first step's direction.
            boolean aligned = size > 1e-5 && (axis.lengthSquared() < .5
                || (drifting ? v.dot(axis) / size > .75 && v.dot(lastDirection) / size > .8 : v.dot(axis) / size > .92));
            // An authored landmark where the motion is nearly at rest ends the current run.
            boolean settledBoundary = i > 0 && i + 1 < source.length && authored.contains(i)
                && size / (times[i] - times[i - 1]) < Math.toRadians(12)
                && RotationPath.between(source[i], source[i + 1]).length() / Math.max(1e-5, times[i + 1] - times[i]) < Math.toRadians(12);
            // Tiny steps also end a run, and they are not added to the next one.
            if (!aligned || settledBoundary) {
                int hi = i - 1;
                // A run becomes a spin only when it covers more than 330° and stays coherent.
                if (length > Math.toRadians(330) && (drifting
                    ? sum.length() / length > .9 && (sum.length() > Math.toRadians(350) || sum.length() / length > .99)
                    : sum.length() / length > .94))
                    result.add(new Spin(times[lo], times[hi], drifting ? new Vector3f(sum).normalize() : new Vector3f(axis),
                        (int) Math.floor((length + Math.toRadians(5)) / (Math.PI * 2)), length));
                // The next run starts at the sample that ended this one, and the current step
                // seeds its axis.
                lo = i - 1; axis.zero();
                sum.zero(); length = 0;
            }
            if (i == source.length) break;
            if (size > 1e-5) {
                if (axis.lengthSquared() < .5) axis.set(v).normalize();
                sum.add(v); if (drifting) axis.set(sum).normalize(); lastDirection.set(v).normalize(); length += size;
            }
        }
        return result;
    }
}
