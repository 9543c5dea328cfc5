// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: input kinds of a key mapping.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
