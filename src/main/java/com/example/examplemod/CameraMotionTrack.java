/*
 * Records a pose stream as timed segments, each holding the relative turn and the position change
 * between two consecutive accepted samples, on top of an anchor pose that sits before the oldest
 * kept segment. `sample` first folds segments older than the retention window into the anchor. It
 * then rebuilds a pose by applying each remaining segment in part, weighted by how far a
 * smoothstep-shaped kernel has swept past that segment. Rotation and position use separate kernel
 * widths, so each can lag by its own amount.
 */
package com.example.examplemod;

import java.util.ArrayDeque;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stores a retained orientation history and discrete position samples so delayed smoothing can span a fast spin. */
public final class CameraMotionTrack {
  public record Sample(Quaternionf rotation, Vector3f position) {}
  private record Segment(double start, double end, Quaternionf turn, Vector3f move) {}
  /**
   * Segments are stored in the order they were appended, and `append` accepts only increasing
   * times, so their start times only grow from head to tail.
   */
  private final ArrayDeque<Segment> segments = new ArrayDeque<>();
  private Quaternionf anchor, lastRotation; private Vector3f anchorPosition, lastPosition; private double lastTime;

  public void clear() { segments.clear(); anchor = null; lastRotation = null; }
  public boolean isEmpty() { return anchor == null; }

  public void append(double time, Quaternionf rotation, Vector3f position) {
    if (!Double.isFinite(time) || !CameraMath.finite(position) || !Float.isFinite(rotation.lengthSquared())) return;
    Quaternionf next = new Quaternionf(rotation).normalize();
    if (anchor == null) { anchor = new Quaternionf(next); lastRotation = next; anchorPosition = new Vector3f(position); lastPosition = new Vector3f(position); lastTime = time; return; }
    // A sample at or before the last accepted time is dropped. Skipping it keeps each segment's
    // length above zero, which `progress` divides by.
    if (time <= lastTime + 1.0E-8) return;
    Quaternionf delta = new Quaternionf(lastRotation).conjugate().mul(next).normalize();
    // Flipping the sign gives the same rotation along the shorter arc, so the partial slerp below
    // does not swing the long way round.
    if (delta.w < 0.0F) delta.mul(-1.0F);
    segments.add(new Segment(lastTime, time, delta, new Vector3f(position).sub(lastPosition)));
    lastTime = time; lastRotation = next; lastPosition.set(position);
  }

  /** Integrates a smoothstep-shaped kernel over the retained segments. */
  public Sample sample(double time, double rotationSeconds, double positionSeconds) {
    if (anchor == null) return null;
    // The latest sample remains available to the newest pose; older retained segments are
    // removed once every duration that can read them has elapsed.
    double retention = Math.max(rotationSeconds, positionSeconds);
    // Dropped segments are folded into the anchor in order, so the pose they lead to is kept.
    // Segments stay at least 0.6 s past their end, even when both widths are smaller.
    while (!segments.isEmpty() && segments.peek().end + Math.max(0.6, retention) < time) {
      Segment done = segments.remove(); anchor.mul(done.turn).normalize(); anchorPosition.add(done.move);
    }
    Quaternionf result = new Quaternionf(anchor); Vector3f eye = new Vector3f(anchorPosition);
    for (Segment segment : segments) {
      // Start times only grow, so once one segment starts at or after the query time, so do all
      // later ones.
      if (segment.start >= time) break;
      float rotationWeight = progress(time, segment.start, segment.end, rotationSeconds);
      float positionWeight = progress(time, segment.start, segment.end, positionSeconds);
      result.mul(new Quaternionf().slerp(segment.turn, rotationWeight));
      eye.fma(positionWeight, segment.move);
    }
    return new Sample(result.normalize(), eye);
  }

  /**
   * With width 0, this is the plain fraction of the segment already passed: start 0, end 0.1 and
   * time 0.05 give 0.5. With a positive width, the difference of the two kernel integrals, divided
   * by the segment length, is the average kernel value across the segment. For width 0.2 at time
   * 0.3: (0.3−0.1 − (0.2−0.1)) / 0.1 = 1, so the segment is fully applied.
   */
  static float progress(double time, double start, double end, double width) {
    if (width <= 1.0E-6) return (float) Math.clamp((time - start) / (end - start), 0.0, 1.0);
    return (float) Math.clamp((integratedKernel(time - start, width) - integratedKernel(time - end, width)) / (end - start), 0.0, 1.0);
  }

  /**
   * The derivative with respect to t is 3u² − 2u³, the smoothstep curve. At t = width, the cubic
   * branch gives width/2, which matches the linear branch t − width/2, so the two pieces join
   * without a jump.
   */
  private static double integratedKernel(double t, double width) {
    if (t <= 0.0) return 0.0;
    if (t >= width) return t - width / 2.0;
    double u = t / width;
    return width * (u * u * u - 0.5 * u * u * u * u);
  }
}
