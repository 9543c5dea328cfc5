// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader: the stand-in keeps no uploaded buffer to forget.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void invalidate() {}
}
