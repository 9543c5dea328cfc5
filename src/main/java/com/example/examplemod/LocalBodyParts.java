/*
 * Marks the torso, arm and leg parts of a humanoid mesh as visible while the first-person body is
 * drawn. Only the first mesh inspected after clear is examined, even if it is not humanoid.
 * Nothing is marked when settings hide the body. The five fields are resolved by reflection once
 * and reused afterwards.
 */
package com.example.examplemod;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class LocalBodyParts {
    private static final Set<Object> visible = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Field[] fields;
    private static boolean inspected;

    public static void clear() { visible.clear(); inspected = false; }

    public static boolean visible(final Object part) {
        return FirstPersonState.renderingBody && visible.contains(part);
    }

    public static void inspect(final Object mesh) {
        if (!FirstPersonState.renderingBody || inspected) return;
        inspected = true;
        if (PresentationSettings.hideBody()) return;
        try {
            if (fields == null) {
                final var type = Class.forName("yesman.epicfight.client.mesh.HumanoidMesh", false,
                        LocalBodyParts.class.getClassLoader());
                final var names = new String[] {"torso", "leftArm", "rightArm", "leftLeg", "rightLeg"};
                final var found = new Field[names.length];
                for (int i = 0; i < names.length; i++) found[i] = type.getField(names[i]);
                fields = found;
            }
            // The check uses the torso field's declaring class. A mismatched mesh returns with
            // inspected already set, so no other mesh is examined until clear.
            if (!fields[0].getDeclaringClass().isInstance(mesh)) return;
            for (final var field : fields) {
                final var part = field.get(mesh);
                if (part != null) visible.add(part);
            }
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            // Parts stay unmarked when the humanoid mesh type is unavailable.
        }
    }

    private LocalBodyParts() {}
}
