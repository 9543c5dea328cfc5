/*
 * Adjusts an animated armature's joint matrices for one frame so the body keeps clear of the
 * camera eye, then puts the original matrices back. A caller opens one scope per armature pass and
 * passes the model-to-camera matrix to modelFrame. It then triggers the pose rewrite with
 * afterPose, reports each skinned mesh through mesh, and closes the scope, which restores the
 * saved matrices. Only one scope may be open at a time, held in the static current field that the
 * static hooks read. Reflection handles are resolved once in Bridge. Smoothing filters persist
 * across scopes for the same owner.
 */
package com.example.examplemod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class LocalPoseSafety implements AutoCloseable {
    /**
     * Process-wide state shared by every scope: the open scope, the lazily built reflection
     * bridge, a flag that stops all attempts once that bridge failed to build, the nanoTime before
     * which warnings are suppressed, and the previous scope's owner and time used to derive the
     * step length.
     */
    private static LocalPoseSafety current; private static Bridge bridge; private static boolean unavailable; private static long warnAfter; private static Object lastOwner; private static double lastTime;
    /**
     * Smoothing filters that outlive a scope; clearHistory resets all five together.
     */
    private static final LocalBodyFollow follow = new LocalBodyFollow(); private static final SelfGeometry.Lean torsoLean = new SelfGeometry.Lean();
    private static final SelfGeometry.Offset torsoOffset = new SelfGeometry.Offset();
    private static final SelfGeometry.Offset leftOffset = new SelfGeometry.Offset(); private static final SelfGeometry.Offset rightOffset = new SelfGeometry.Offset();
    /**
     * One cached skeleton per armature object, under weak keys.
     */
    private static final Map<Object, Skeleton> skeletons = new java.util.WeakHashMap<>();
    /**
     * dt is seconds since the previous scope for the same owner; renderFrame is the first
     * model-to-camera matrix reported for this armature; eye is the camera position in model space
     * derived from it.
     */
    private final Object armature; private Vector3f eye; private Matrix4f renderFrame; private final double dt; private final double lookDifference; private final double time;
    private Skeleton skeleton; private float torsoRadius; private float armRadius;
    /**
     * matrices is the armature's live pose array and saved a shallow array copy taken on the first
     * pass, so every pass and restore start from the untouched objects; applied stops afterPose
     * from running twice in one scope.
     */
    private Object[] matrices; private Object[] saved; private boolean applied;

    /**
     * Fails fast on nesting, since the static hooks can serve only one scope. Example: same owner,
     * previous time 10.00, now 10.05 gives dt .05; a time that goes backwards gives 0, and a new
     * owner or a gap over .25 s resets the filters so they never react to stale history.
     */
    private LocalPoseSafety(Object owner, Object armature, double time, double lookDifference) {
        if (current != null) throw new IllegalStateException("Nested local pose safety");
        this.armature = armature; this.lookDifference = lookDifference; this.time = time;
        dt = owner == lastOwner ? Math.max(0, time - lastTime) : 0; if (owner != lastOwner || dt > .25) clearHistory(); lastOwner = owner; lastTime = time; current = this;
    }

    public static LocalPoseSafety open(Object owner, Object armature, double time, double lookDifference) {
        return new LocalPoseSafety(owner, armature, time, lookDifference);
    }

    /**
     * Only the first matrix for the open scope's armature is kept; later calls in the same scope
     * are ignored.
     */
    public static void modelFrame(Object armature, Matrix4f modelToCamera) {
        if (current != null && current.armature == armature && current.renderFrame == null) current.renderFrame = modelToCamera;
    }

    /**
     * On any failure the saved matrices are restored, so the frame draws the unmodified pose.
     */
    public static void afterPose(Object armature) {
        if (current == null || current.applied || current.armature != armature || unavailable) return;
        current.applied = true;
        try {
            if (bridge == null) bridge = new Bridge();
            current.apply(bridge);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            current.restore();
            // The feature is switched off for good only when the bridge itself could not be built;
            // a failure inside apply leaves it enabled for the next frame.
            unavailable = bridge == null;
            long now = System.nanoTime();
            // At most one warning per 30 seconds, a throttle shared with mesh.
            if (now >= warnAfter) { warnAfter = now + 30_000_000_000L; ExampleMod.LOGGER.warn("Local joint safety sample unavailable; retaining paired body frame", error); }
        }
    }

    private void apply(Bridge access) throws ReflectiveOperationException {
        apply(access, dt);
    }

    private void apply(Bridge access, double step) throws ReflectiveOperationException {
        // Inverting model-to-camera and transforming the origin gives the camera position in model
        // coordinates. Without a render frame, eye keeps its earlier value, null on the first
        // pass, and the pass is skipped.
        if (renderFrame != null) eye = new Matrix4f(renderFrame).invert().transformPosition(new Vector3f());
        if (eye == null || !CameraMath.finite(eye)) return;
        Skeleton s = skeletons.get(armature);
        if (s == null) { s = access.skeleton(armature); skeletons.put(armature, s); }
        // The rotation pivots on the chest, and head joints are excluded from the rotation and
        // torso corrections, so both joints are required.
        if (!s.ids.containsKey("Chest") || !s.ids.containsKey("Head")) return;
        skeleton = s;
        torsoRadius = SelfGeometry.TORSO_RADIUS; armRadius = SelfGeometry.ARM_RADIUS;
        // Default radii are widened only by meshes reported within the last .15 s, so a mesh no
        // longer drawn stops affecting clearance.
        for (Envelope entry : s.meshes.values()) if (time - entry.seen <= .15) { torsoRadius = Math.max(torsoRadius, entry.torso); armRadius = Math.max(armRadius, entry.arm); }
        matrices = (Object[]) access.poses.invoke(armature);
        // A second pass started from mesh reuses this first copy.
        if (saved == null) saved = matrices.clone();

        // Always rebuild from the original pose so repeated passes do not accumulate corrections.
        Matrix4f[] poses = new Matrix4f[matrices.length];
        for (int i = 0; i < poses.length; i++) poses[i] = new Matrix4f((Matrix4f) access.export.invoke(null, saved[i]));
        Vector3f chest = position(s, poses, "Chest");
        Vector3f torso = position(s, poses, "Torso");
        // Without a Torso joint, the torso segment starts .4 units below the chest.
        if (torso == null) torso = new Vector3f(chest).add(0, -.4F, 0);
        Vector3f scale = renderFrame.getScale(new Vector3f());
        // The margin is scaled into model units by the smallest axis scale, floored at .1: a scale
        // of .5 doubles it.
        float margin = SelfGeometry.EYE_MARGIN / Math.max(.1F, Math.min(scale.x, Math.min(scale.y, scale.z)));

        // Risk rises linearly as separation falls below .32: separation .16 gives .5, .32 or more
        // gives 0, zero or less gives 1.
        double risk = Math.clamp((.32 - SelfGeometry.separation(torso, chest, eye, torsoRadius)) / .32, 0, 1);
        float yaw = (float) Math.toRadians(-follow.update(step, lookDifference, risk));
        Vector3f up = poses[s.ids.get("Chest")].transformDirection(new Vector3f(0, 1, 0)).normalize();
        // Translating to the chest, rotating about the chest's current up axis and translating
        // back turns the body about the chest point rather than the model origin.
        Matrix4f catchUp = new Matrix4f().translation(chest).rotate(yaw, up).translate(new Vector3f(chest).negate());
        Set<Integer> head = s.trees.get("Head");
        // JOML's mul(right, dest) stores catchUp times pose, so each correction acts in model
        // space on top of the joint's pose; head joints keep theirs.
        for (int i = 0; i < poses.length; i++) if (!head.contains(i)) catchUp.mul(poses[i], poses[i]);

        // Positions are re-read because the rotation moved them.
        chest = position(s, poses, "Chest"); torso = position(s, poses, "Torso");
        if (torso != null) {
            Matrix4f lean = torsoLean.update(step, torso, chest, eye, torsoRadius, new Vector3f(0, 0, 1), margin);
            // After the lean, the chest is re-read so the torso offset sees the leaned position.
            for (int child : s.trees.get("Chest")) if (!head.contains(child)) lean.mul(poses[child], poses[child]);
            chest = position(s, poses, "Chest");
            Vector3f push = torsoOffset.update(step, torso, chest, null, eye, torsoRadius, new Vector3f(0, 0, 1), margin);
            Matrix4f correction = new Matrix4f().translation(push);
            for (int child : s.trees.get("Torso")) if (!head.contains(child)) correction.mul(poses[child], poses[child]);
        }

        // Each arm has its own offset filter and side hint (x of +1 or -1, .25 on z); an arm
        // missing any of its three joints is skipped.
        for (String side : new String[]{"L", "R"}) {
            String root = "Shoulder_" + side;
            Vector3f shoulder = position(s, poses, root), elbow = position(s, poses, "Arm_" + side), hand = position(s, poses, "Hand_" + side);
            if (shoulder == null || elbow == null || hand == null) continue;
            Vector3f push = (side.equals("L") ? leftOffset : rightOffset).update(step, shoulder, elbow, hand, eye, armRadius,
                new Vector3f(side.equals("L") ? 1 : -1, 0, .25F), margin);
            Matrix4f correction = new Matrix4f().translation(push);
            for (int child : s.trees.get(root)) correction.mul(poses[child], poses[child]);
        }
        // saved still holds the original objects for restore.
        for (int i = 0; i < matrices.length; i++) matrices[i] = access.importMatrix.invoke(null, poses[i]);
    }

    /**
     * Does nothing until a pose pass has recorded the skeleton and the saved matrices.
     */
    public static void mesh(Object mesh, Object armature) {
        LocalPoseSafety scope = current;
        if (scope == null || scope.armature != armature || scope.saved == null || scope.skeleton == null) return;
        try {
            Envelope entry = scope.skeleton.meshes.get(mesh);
            if (entry == null) {
                float[] radii = bridge.envelope(mesh, scope.skeleton);
                entry = new Envelope(radii[0], radii[1], scope.time);
                scope.skeleton.meshes.put(mesh, entry);
            }
            // Refreshing seen keeps this mesh inside the .15 s window, so the rerun includes its
            // radii; afterwards the scope radii are at least this envelope's, so the same mesh
            // does not trigger another rerun.
            entry.seen = scope.time;
            // A wider mesh than assumed: redo the pose pass without advancing the smoothing state.
            if (entry.torso > scope.torsoRadius + 1.0E-5 || entry.arm > scope.armRadius + 1.0E-5) scope.apply(bridge, 0);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            long now = System.nanoTime();
            if (now >= warnAfter) { warnAfter = now + 30_000_000_000L; ExampleMod.LOGGER.warn("Mesh clearance metadata unavailable; joint clearance retained", error); }
        }
    }

    /**
     * ids maps joint name to pose index, trees maps each name to the indices of that joint and all
     * its descendants, bind holds bind-pose positions, and meshes caches per-mesh envelopes under
     * weak keys.
     */
    private record Skeleton(Map<String, Integer> ids, Map<String, Set<Integer>> trees, Map<String, Vector3f> bind,
        Map<Object, Envelope> meshes) {}
    private static final class Envelope { final float torso; final float arm; double seen; Envelope(float torso, float arm, double seen) { this.torso = torso; this.arm = arm; this.seen = seen; } }

    /**
     * Null when no joint has that name, which callers use to skip optional parts.
     */
    private static Vector3f position(Skeleton s, Matrix4f[] poses, String joint) {
        Integer id = s.ids.get(joint);
        return id == null ? null : poses[id].getTranslation(new Vector3f());
    }

    private void restore() {
        // Dropping saved makes a repeat call a no-op and makes later mesh calls in the scope
        // return early.
        if (saved == null) return;
        System.arraycopy(saved, 0, matrices, 0, saved.length);
        saved = null;
    }

    /**
     * current is cleared even if restoring throws, so the next open is not rejected as nested.
     */
    @Override public void close() {
        try { restore(); }
        finally { current = null; }
    }

    private static void clearHistory() {
        follow.clear(); torsoLean.clear(); torsoOffset.clear(); leftOffset.clear(); rightOffset.clear();
    }

    /**
     * While a scope is open nothing is reset, so its history and cached skeleton stay in place.
     */
    public static void clear() {
        if (current == null) {
            lastOwner = null;
            clearHistory();
            skeletons.clear();
        }
    }

    /**
     * Every reflective lookup happens in the constructor, so a missing class or member fails there
     * and leaves bridge null.
     */
    private static final class Bridge {
        final Method poses, export, importMatrix, children, name, id, inverse, search, vertices, influences, weightIndices, weights;
        final java.lang.reflect.Field root;
        Bridge() throws ReflectiveOperationException {
            ClassLoader loader = LocalPoseSafety.class.getClassLoader();
            Class<?> armatureClass = Class.forName("yesman.epicfight.api.model.Armature", false, loader);
            Class<?> jointClass = Class.forName("yesman.epicfight.api.animation.Joint", false, loader);
            Class<?> matrixClass = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f", false, loader);
            poses = armatureClass.getMethod("getPoseMatrices");
            root = armatureClass.getField("rootJoint");
            children = jointClass.getMethod("getSubJoints");
            name = jointClass.getMethod("getName");
            id = jointClass.getMethod("getId");
            export = matrixClass.getMethod("exportToMojangMatrix", matrixClass);
            importMatrix = matrixClass.getMethod("importFromMojangMatrix", Matrix4f.class);
            inverse = jointClass.getMethod("getToOrigin");
            search = armatureClass.getMethod("searchJointByName", String.class);
            Class<?> mesh = Class.forName("yesman.epicfight.api.client.model.SkinnedMesh", false, loader);
            vertices = mesh.getMethod("positions"); influences = mesh.getMethod("affectingJointIndices");
            weightIndices = mesh.getMethod("affectingWeightIndices"); weights = mesh.getMethod("weights");
        }
        Skeleton skeleton(Object armature) throws ReflectiveOperationException {
            Map<String, Integer> ids = new HashMap<>(); Map<String, Set<Integer>> trees = new HashMap<>();
            visit(root.get(armature), ids, trees);
            Map<String, Vector3f> bind = new HashMap<>();
            // Inverting a joint's to-origin matrix gives its bind transform, whose translation is
            // the bind position.
            for (String n : ids.keySet()) bind.put(n, new Matrix4f((Matrix4f) export.invoke(null, inverse.invoke(search.invoke(armature, n)))).invert().getTranslation(new Vector3f()));
            return new Skeleton(ids, trees, bind, new java.util.WeakHashMap<>());
        }

        /**
         * For each vertex dominated by the torso or one arm, measures its distance to that part's
         * bind-pose bone segment and keeps the largest per part; results never fall below the
         * default radii.
         */
        float[] envelope(Object mesh, Skeleton s) throws ReflectiveOperationException {
            float[] points = (float[]) vertices.invoke(mesh), mass = (float[]) weights.invoke(mesh);
            int[][] joints = (int[][]) influences.invoke(mesh), indices = (int[][]) weightIndices.invoke(mesh);
            float torso = SelfGeometry.TORSO_RADIUS, arm = SelfGeometry.ARM_RADIUS;
            if (points == null) return new float[]{torso, arm};
            var head = s.trees.get("Head"); var left = s.trees.getOrDefault("Shoulder_L", Set.of()); var right = s.trees.getOrDefault("Shoulder_R", Set.of());
            // Positions are packed as x, y, z triples; joints[v] and indices[v] give, per
            // influence, a bone index and an index into the weight array.
            for (int v = 0; v < joints.length; v++) {
                // Weight per group: 0 torso, 1 left arm, 2 right arm, 3 head.
                float[] group = new float[4];
                for (int w = 0; w < joints[v].length; w++) {
                    int bone = joints[v][w]; float weight = mass[indices[v][w]];
                    // Head membership is tested first and wins over the arms; the torso group
                    // counts only the Torso and Chest joints themselves, not their descendants.
                    if (head.contains(bone)) group[3] += weight;
                    else if (left.contains(bone)) group[1] += weight;
                    else if (right.contains(bone)) group[2] += weight;
                    else if (java.util.Objects.equals(s.ids.get("Torso"), bone) || java.util.Objects.equals(s.ids.get("Chest"), bone)) group[0] += weight;
                }
                if (group[3] > .5) continue;
                // Ties favour torso, then left. Example: left .6, torso .4 selects left; weights
                // torso .4, left .3, right .3 select torso but fall under .5 and are skipped.
                int selected = group[1] > group[0] ? 1 : 0; if (group[2] > group[selected]) selected = 2; if (group[selected] < .5) continue;
                Vector3f point = new Vector3f(points[v * 3], points[v * 3 + 1], points[v * 3 + 2]);
                String firstJoint = selected == 0 ? "Torso" : "Shoulder_" + (selected == 1 ? "L" : "R");
                String secondJoint = selected == 0 ? "Chest" : "Arm_" + (selected == 1 ? "L" : "R");
                Vector3f first = s.bind.get(firstJoint), second = s.bind.get(secondJoint); if (first == null || second == null) continue;
                float radius = SelfGeometry.closest(first, second, point).distance(point);
                // For arms, the smaller of the shoulder-elbow and elbow-hand distances is used.
                if (selected != 0) {
                    Vector3f hand = s.bind.get("Hand_" + (selected == 1 ? "L" : "R"));
                    if (hand != null) radius = Math.min(radius, SelfGeometry.closest(second, hand, point).distance(point));
                }
                if (Float.isFinite(radius)) {
                    if (selected == 0) torso = Math.max(torso, radius);
                    else arm = Math.max(arm, radius);
                }
            }
            return new float[]{torso, arm};
        }

        /**
         * Depth-first walk that records each joint's index and returns the set holding the joint
         * and its descendants; a repeated name overwrites the earlier entry.
         */
        Set<Integer> visit(Object joint, Map<String, Integer> ids, Map<String, Set<Integer>> trees) throws ReflectiveOperationException {
            String n = (String) name.invoke(joint); int index = (Integer) id.invoke(joint); ids.put(n, index);
            Set<Integer> tree = new java.util.HashSet<>(); tree.add(index);
            for (Object child : (Iterable<?>) children.invoke(joint)) tree.addAll(visit(child, ids, trees));
            trees.put(n, Set.copyOf(tree)); return tree;
        }
    }
}
