/*
 * Checks EyeExclusion.patch on GLSL fragment sources: a source without main comes back unchanged,
 * patching twice changes nothing, and the patched shader compiles and links on the game's real GL
 * context. A full-screen triangle on the near plane is drawn into a 4×4 offscreen framebuffer. It
 * must come out green without an EyeExclusionScope, disappear (pixel 0) while a scope is open, and
 * come out green again once the scope has closed.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

class EyeExclusionTest {
    /**
     * ColorModulator is set to all ones before drawing, so the unmodified output is pure opaque
     * green.
     */
    private static final String FRAGMENT = """
            #version 150
            uniform vec4 ColorModulator;
            out vec4 fragColor;
            void main() {
                fragColor = vec4(0.0, 1.0, 0.0, 1.0) * ColorModulator;
            }
            """;
    /** A full-screen triangle on the near plane, about 0.05 blocks from the eye. */
    private static final String VERTEX = """
            #version 150
            void main() {
                gl_Position = vec4(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0, -0.999, 1.0);
            }
            """;

    @Test
    void withoutMainTheSourceIsLeftAlone() {
        assertEquals("#version 150\nvoid helper() {}\n", EyeExclusion.patch("#version 150\nvoid helper() {}\n"));
    }

    @Test
    void patchedShaderCompilesAndDiscardsOnlyWhileAScopeIsOpen() {
        // Touches the game window before any GL call is made.
        Minecraft.getInstance().getWindow();
        String patched = EyeExclusion.patch(FRAGMENT);
        // Patching must be idempotent: re-patching an already patched source returns it unchanged.
        assertEquals(patched, EyeExclusion.patch(patched));
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader(GL20.GL_VERTEX_SHADER, VERTEX));
        GL20.glAttachShader(program, shader(GL20.GL_FRAGMENT_SHADER, patched));
        GL20.glLinkProgram(program);
        assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS), GL20.glGetProgramInfoLog(program));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, GL30.glGenFramebuffers());
        int color = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, color);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, 4, 4);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_RENDERBUFFER, color);
        // A core-profile GL context draws only with a vertex array bound, even one that has no
        // attributes.
        GL30.glBindVertexArray(GL30.glGenVertexArrays());
        GL11.glViewport(0, 0, 4, 4);
        GL20.glUseProgram(program);
        GL20.glUniform4f(GL20.glGetUniformLocation(program, "ColorModulator"), 1, 1, 1, 1);
        // glReadPixels writes the R, G, B, A bytes in memory order, so on a little-endian int
        // opaque green reads as 0xFF00FF00.
        assertEquals(0xFF00FF00, draw());
        // This projection has aspect 1 and a near plane of 0.05, the distance at which the
        // triangle sits.
        try (EyeExclusionScope ignored = EyeExclusionScope.open(new Matrix4f().perspective(1.22F, 1, 0.05F, 100), 0.15F)) {
            assertEquals(0, draw());
        }
        assertEquals(0xFF00FF00, draw());
        // Later tests in the same game get the default bindings back.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    private static int shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        assertTrue(GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE, GL20.glGetShaderInfoLog(shader));
        return shader;
    }

    /** Clears to transparent black, draws, and reads one pixel as ABGR. */
    private static int draw() {
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        int[] pixel = new int[1];
        // Reads pixel (1,1) of the 4×4 target; the triangle covers every pixel, so any one will
        // do.
        GL11.glReadPixels(1, 1, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        return pixel[0];
    }
}
