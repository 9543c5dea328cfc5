// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: a hidden GLFW window with a current GL 3.2 core context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Window {
    private final long window;

    public Window(int width, int height) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
        GLFW.glfwDefaultWindowHints();
        // The window stays hidden, unlike Minecraft's, which is shown and handles events, monitors
        // and fullscreen.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(width, height, "Minecraft", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW window creation failed");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    public long getWindow() { return window; }
}
