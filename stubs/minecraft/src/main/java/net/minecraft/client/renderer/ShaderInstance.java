// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a GL shader program built from a core shader's sources.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * This loads the two sources from the classpath, without the JSON definition, uniforms and
 * samplers that the game's shader reads through a resource provider.
 */
public class ShaderInstance {
    private final int programId;

    /** Compiles assets/minecraft/shaders/core/{name}.vsh and .fsh (sources uploaded through GlStateManager) and links them. */
    public ShaderInstance(String name) {
        programId = GL20.glCreateProgram();
        for (String kind : new String[] {"vsh", "fsh"}) {
            int shader = GL20.glCreateShader(kind.equals("vsh") ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
            GlStateManager.glShaderSource(shader, List.of(source("assets/minecraft/shaders/core/" + name + "." + kind)));
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE)
                throw new IllegalStateException(name + "." + kind + ": " + GL20.glGetShaderInfoLog(shader));
            GL20.glAttachShader(programId, shader);
        }
        GlStateManager.glLinkProgram(programId);
        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) != GL11.GL_TRUE)
            throw new IllegalStateException(name + ": " + GL20.glGetProgramInfoLog(programId));
    }

    private static String source(String path) {
        try (InputStream in = ShaderInstance.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing shader " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int getId() { return programId; }

    /**
     * This only binds the program; the game's apply also sets samplers and uniforms.
     */
    public void apply() { GlStateManager._glUseProgram(programId); }

    public void clear() { GlStateManager._glUseProgram(0); }
}
