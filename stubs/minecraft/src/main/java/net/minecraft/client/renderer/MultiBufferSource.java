// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder sharedBuffer) { return new BufferSource(sharedBuffer, new LinkedHashMap<>()); }

    /** Types with a fixed buffer batch until endBatch; all others share one buffer, drawn when another shared type starts. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder started = startedBuilders.get(type);
            // A started builder is always reused here; the game first draws it when the type
            // cannot consolidate consecutive geometry.
            if (started != null) return started;
            ByteBufferBuilder memory = fixedBuffers.get(type);
            if (memory == null) {
                if (lastSharedType != null) endBatch(lastSharedType);
                memory = sharedBuffer;
                lastSharedType = type;
            }
            BufferBuilder builder = new BufferBuilder(memory, type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endBatch() {
            if (lastSharedType != null) endBatch(lastSharedType);
            for (RenderType type : fixedBuffers.keySet()) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (type == lastSharedType) lastSharedType = null;
            if (builder == null) return;
            ByteBufferBuilder memory = fixedBuffers.getOrDefault(type, sharedBuffer);
            try (MeshData mesh = builder.build()) {
                if (mesh == null) return;
                if (type.sortOnUpload()) mesh.sortQuads(memory, RenderSystem.getVertexSorting());
                type.draw(mesh);
            } finally {
                memory.clear();
            }
        }
    }
}
