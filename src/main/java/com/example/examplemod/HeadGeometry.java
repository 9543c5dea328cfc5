/*
 * Finds the mesh parts whose vertices are weighted almost entirely to the armature's "Head" joint
 * and its descendants, so they can be hidden while the first-person body is drawn with headwear
 * set to hidden. inspect reaches mesh and armature data by reflection through a lazily built
 * Bridge, caches each result per mesh and armature, and adds it to a per-frame identity set that
 * hide checks. clearFrame empties that set and LocalBodyParts, and has to run between frames, or
 * parts marked in an earlier frame stay hidden.
 */
package com.example.examplemod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class HeadGeometry {
    /**
     * Both levels use weak keys, so entries go once a mesh or armature is unreachable. A result is
     * a set of parts compared by identity.
     */
    private static final Map<Object, Map<Object, Set<Object>>> cache = new WeakHashMap<>();
    private static final Set<Object> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Bridge bridge;
    /**
     * Keeps the discovery-failure warning to a single log line however often inspect fails.
     */
    private static boolean warned;

    public static void clearFrame() {
        hidden.clear();
        LocalBodyParts.clear();
    }

    public static boolean hide(final Object part) {
        return FirstPersonState.renderingBody
                && Config.HEADWEAR.get() == Config.Headwear.HIDDEN
                && hidden.contains(part);
    }

    public static void inspect(final Object mesh, final Object armature) {
        LocalBodyParts.inspect(mesh);
        LocalPoseSafety.mesh(mesh, armature);
        // The two calls above run in every mode. The head scan runs only when the body is drawn
        // and headwear is hidden.
        if (!FirstPersonState.renderingBody || Config.HEADWEAR.get() != Config.Headwear.HIDDEN) return;
        try {
            if (bridge == null) bridge = new Bridge();
            final Bridge b = bridge;
            // A plain size bound: at 256 meshes every cached result is dropped and rebuilt on
            // demand.
            if (cache.size() >= 256) cache.clear();
            final Map<Object, Set<Object>> rigs = cache.computeIfAbsent(mesh, ignored -> new WeakHashMap<>());
            Set<Object> parts = rigs.get(armature);
            if (parts == null) {
                final Set<Integer> head = new HashSet<>();
                final Object joint = b.search.invoke(armature, "Head");
                // Without a head joint nothing is cached, so the search runs again on the next
                // call.
                if (joint == null) return;
                b.children(joint, head);
                parts = Collections.newSetFromMap(new IdentityHashMap<>());
                // For vertex position p, joints[p][i] pairs with the weight
                // values[weightIndices[p][i]].
                final int[][] joints = (int[][]) b.joints.invoke(mesh);
                final int[][] weightIndices = (int[][]) b.indices.invoke(mesh);
                final float[] values = (float[]) b.weights.invoke(mesh);
                for (final Object part : ((Map<?, ?>) b.parts.get(mesh)).values()) {
                    // any rejects parts with no vertices; onlyHead drops on the first vertex that
                    // fails.
                    var any = false;
                    var onlyHead = true;
                    for (final Object vertex : (Iterable<?>) b.vertices.invoke(part)) {
                        any = true;
                        final int p = b.position.getInt(vertex);
                        float mass = 0f, headMass = 0f;
                        // Example: weights 0.99 to head joints and 0.01 to a neck joint give 0.99
                        // / 1.00, which passes. 0.97 / 1.00 fails and keeps the part visible.
                        for (int i = 0; i < joints[p].length; i++) {
                            final float w = values[weightIndices[p][i]];
                            mass += w;
                            if (head.contains(joints[p][i])) headMass += w;
                        }
                        // A vertex with zero total weight counts as not head-bound.
                        if (mass <= 0f || headMass / mass < 0.98) {
                            onlyHead = false;
                            break;
                        }
                    }
                    if (any && onlyHead) parts.add(part);
                }
                // Empty sets are cached too, so meshes with no head-only parts are not rescanned.
                rigs.put(armature, parts);
            }
            hidden.addAll(parts);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError failure) {
            if (!warned) {
                warned = true;
                ExampleMod.LOGGER.warn("Head attachment mesh discovery unavailable; standard head and equipment hiding remain active", failure);
            }
        }
    }

    /**
     * Classes are loaded by name through this class's loader without being initialized.
     */
    private static final class Bridge {
        final Method search, id, sub, vertices, joints, indices, weights;
        final Field parts, position;
        Bridge() throws ReflectiveOperationException {
            final var l = HeadGeometry.class.getClassLoader();
            final var mesh = Class.forName("yesman.epicfight.api.client.model.SkinnedMesh", false, l);
            Field p = null;
            // The search starts at the superclass and walks upward, taking the first class that
            // declares the field.
            for (var c = mesh.getSuperclass(); c != null; c = c.getSuperclass()) {
                try { p = c.getDeclaredField("parts"); break; }
                catch (final NoSuchFieldException ignored) {}
            }
            // A field that cannot be made accessible is treated as missing.
            if (p == null || !p.trySetAccessible()) throw new NoSuchFieldException("parts");
            parts = p;
            joints = mesh.getMethod("affectingJointIndices");
            indices = mesh.getMethod("affectingWeightIndices");
            weights = mesh.getMethod("weights");
            vertices = Class.forName("yesman.epicfight.api.client.model.MeshPart", false, l).getMethod("getVertices");
            position = Class.forName("yesman.epicfight.api.client.model.VertexBuilder", false, l).getField("position");
            search = Class.forName("yesman.epicfight.api.model.Armature", false, l).getMethod("searchJointByName", String.class);
            // The joint type is taken from the search method's return type instead of being named.
            final Class<?> j = search.getReturnType();
            id = j.getMethod("getId");
            sub = j.getMethod("getSubJoints");
        }
        /**
         * Adds the joint's id, then recurses depth-first into every sub-joint. The set absorbs any
         * repeated ids.
         */
        void children(final Object j, final Set<Integer> ids) throws ReflectiveOperationException {
            ids.add((int) id.invoke(j));
            for (final Object child : (Iterable<?>) sub.invoke(j)) children(child, ids);
        }
    }

    private HeadGeometry() {}
}
