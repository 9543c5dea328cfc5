// Stand-in for Epic Fight's yesman.epicfight.api.utils.math.OpenMatrix4f: a 4x4 matrix (a JOML Matrix4f) convertible to Minecraft's type.
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Extends JOML here, so it passes wherever a Matrix4f is taken. Epic Fight's OpenMatrix4f is its
 * own class and needs exportToMojangMatrix.
 */
public class OpenMatrix4f extends Matrix4f {
    public OpenMatrix4f() {}

    public OpenMatrix4f(Matrix4fc source) { super(source); }

    /** A copy, so callers may keep or change it freely. */
    public static Matrix4f exportToMojangMatrix(OpenMatrix4f matrix) { return new Matrix4f(matrix); }

    public static OpenMatrix4f importFromMojangMatrix(Matrix4f matrix) { return new OpenMatrix4f(matrix); }
}
