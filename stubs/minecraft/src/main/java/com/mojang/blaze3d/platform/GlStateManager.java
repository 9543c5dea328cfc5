// Stand-in for Minecraft's com.mojang.blaze3d.platform.GlStateManager: thin static calls into OpenGL.
package com.mojang.blaze3d.platform;

import java.util.List;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Calls go straight to OpenGL, without Minecraft's render-thread assertions or its cached-state
 * skipping of repeated calls.
 */
public class GlStateManager {
    public static void _logicOp(int op) { GL11.glLogicOp(op); }

    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }

    public static void _glUseProgram(int program) { GL20.glUseProgram(program); }

    public static void glShaderSource(int shader, List<String> source) { GL20.glShaderSource(shader, String.join("", source)); }

    public static void glDeleteProgram(int program) { GL20.glDeleteProgram(program); }

    public static void glLinkProgram(int program) { GL20.glLinkProgram(program); }
}
