// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a linked GL shader program.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;

public class ShaderInstance {
    private final int programId;

    public ShaderInstance(int programId) { this.programId = programId; }

    public int getId() { return programId; }

    public void apply() { GlStateManager._glUseProgram(programId); }

    public void clear() { GlStateManager._glUseProgram(0); }
}
