/*
 * Draws the local body into its own buffer scope, optionally faded to an alpha. open hands out one
 * Batch at a time. The caller draws through getBuffer, calls finish to build and draw each mesh,
 * then closes the batch. Memory is pooled per render type in an access-ordered map trimmed to 64
 * entries. Each type gets a FadeType twin that blends and stops depth writes. Alpha goes into
 * vertex colors through the Alpha wrapper, or through the shader color for formats that have no
 * color element.
 */
package com.example.examplemod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class LocalBodyFade {
    /**
     * Access order moves each looked-up entry to the end, so iteration starts at the least
     * recently used entry, which the trim in close removes first.
     */
    private static final Map<RenderType, Allocation> POOL = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Only close resets this flag, so a batch that is never closed makes every later open throw.
     */
    private static boolean inUse;

    private static final class Allocation {
        final ByteBufferBuilder memory;
        final RenderType faded;

        Allocation(final RenderType original) {
            // Capacity follows the type's buffer size, clamped to 256..65536 bytes. For example,
            // 262144 becomes 65536.
            this.memory = new ByteBufferBuilder(Math.clamp(original.bufferSize(), 256, 65_536));
            this.faded = new FadeType(original);
        }
    }

    public static Batch open(final float alpha) {
        if (inUse) throw new IllegalStateException("Nested local-body buffer scope");
        final var batch = new Batch(alpha);
        inUse = true;
        return batch;
    }

    public static final class Batch implements MultiBufferSource, AutoCloseable {
        private final float alpha;
        private final Map<RenderType, Allocation> borrowed = new LinkedHashMap<>();
        /**
         * The shared buffer backs only types not registered as fixed, and getBuffer registers
         * every type before asking for its buffer.
         */
        private final ByteBufferBuilder unusedShared = new ByteBufferBuilder(256);
        private final ScopedSource source = new ScopedSource(unusedShared);
        private boolean completed;
        private boolean closed;

        private Batch(final float alpha) {
            // NaN or infinite alpha means opaque. Other values are clamped, so 1.4 becomes 1 and
            // -0.2 becomes 0.
            this.alpha = Float.isFinite(alpha) ? Math.clamp(alpha, 0f, 1f) : 1f;
        }

        @Override
        public VertexConsumer getBuffer(final RenderType original) {
            if (completed || closed) throw new IllegalStateException("Local-body batch already finished");
            // borrowed records which pooled allocations this batch touched, so close can clear or
            // discard exactly those.
            final var allocation = borrowed.computeIfAbsent(original,
                    key -> POOL.computeIfAbsent(key, Allocation::new));
            // Alpha at or above 0.999, such as 0.9995, counts as opaque and uses the original type
            // with no wrapper.
            final var type = alpha >= 0.999f ? original : allocation.faded;
            // Registering first makes the buffer source write into the pooled memory for this
            // type.
            source.register(type, allocation.memory);
            final var consumer = source.getBuffer(type);
            return alpha >= 0.999f ? consumer : new Alpha(consumer, alpha);
        }

        public void finish() {
            finish((type, mesh) -> {
                // Sorting uses the same pooled memory the mesh was built in, before the draw.
                if (type.sortOnUpload()) {
                    mesh.sortQuads(source.memory(type), RenderSystem.getVertexSorting());
                }
                type.draw(mesh);
            });
        }

        /**
         * The draw step can be swapped out, and the fade handling below still wraps it.
         */
        void finish(final BiConsumer<RenderType, MeshData> draw) {
            if (completed || closed) throw new IllegalStateException("Local-body batch already finished");
            source.flush((type, mesh) -> {
                // Formats without a vertex color element are faded through the shader color instead.
                if (alpha >= 0.999f || type.format().contains(VertexFormatElement.COLOR)) {
                    draw.accept(type, mesh);
                    return;
                }
                // The prior shader color is restored in finally, so a throwing draw does not leave
                // alpha scaled. A prior alpha of 1 with batch alpha 0.4 draws at 0.4.
                final float[] prior = RenderSystem.getShaderColor();
                final float red = prior[0], green = prior[1], blue = prior[2], priorAlpha = prior[3];
                RenderSystem.setShaderColor(red, green, blue, priorAlpha * alpha);
                try {
                    draw.accept(type, mesh);
                } finally {
                    RenderSystem.setShaderColor(red, green, blue, priorAlpha);
                }
            });
            // This is set only after a flush succeeds, so a failed draw makes close discard the
            // batch's buffers.
            completed = true;
        }

        @Override
        public void close() {
            // Repeated close calls do nothing.
            if (closed) return;
            closed = true;
            try {
                // Drops unflushed builders and fixed registrations, so close never draws anything.
                source.abandon();
                for (final var entry : borrowed.entrySet()) {
                    // After a completed finish the memory is cleared and kept for reuse. Otherwise
                    // it may hold partial data, so it is taken out of the pool and freed.
                    if (completed) entry.getValue().memory.clear();
                    else {
                        POOL.remove(entry.getKey());
                        entry.getValue().memory.close();
                    }
                }
                // Evicts least recently used entries beyond 64 and frees their memory. Types used
                // by this batch were just accessed and sit at the end.
                while (POOL.size() > 64) {
                    final var iterator = POOL.entrySet().iterator();
                    final var oldest = iterator.next();
                    iterator.remove();
                    oldest.getValue().memory.close();
                }
            } finally {
                unusedShared.close();
                inUse = false;
            }
        }
    }

    /**
     * Gives access to BufferSource's fixed buffers and started builders. The LinkedHashMap makes
     * flush draw in registration order.
     */
    private static final class ScopedSource extends MultiBufferSource.BufferSource {
        ScopedSource(final ByteBufferBuilder shared) {
            super(shared, new LinkedHashMap<>());
        }

        void register(final RenderType type, final ByteBufferBuilder memory) {
            fixedBuffers.put(type, memory);
        }

        ByteBufferBuilder memory(final RenderType type) {
            return fixedBuffers.get(type);
        }

        void flush(final BiConsumer<RenderType, MeshData> draw) {
            for (var type : fixedBuffers.keySet()) {
                final BufferBuilder builder = startedBuilders.remove(type);
                // A type that was registered but never written has no started builder and is
                // skipped.
                if (builder == null) continue;
                // build may yield null when nothing was written. The mesh is closed after it is
                // drawn.
                try (MeshData mesh = builder.build()) {
                    if (mesh != null) draw.accept(type, mesh);
                }
            }
        }

        void abandon() {
            startedBuilders.clear();
            fixedBuffers.clear();
            lastSharedType = null;
        }
    }

    /**
     * Wraps the original's state setup with blending and no depth writes, so the faded body does
     * not hide what lies behind it. Clearing restores the depth mask before the original's own
     * clear.
     */
    private static final class FadeType extends RenderType {
        FadeType(final RenderType original) {
            super("examplemod_local_skill_fade", original.format(), original.mode(), original.bufferSize(),
                    false, original.sortOnUpload(), () -> {
                        original.setupRenderState();
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                        RenderSystem.depthMask(false);
                    }, () -> {
                        RenderSystem.depthMask(true);
                        original.clearRenderState();
                        RenderSystem.disableBlend();
                    });
        }
    }

    private record Alpha(VertexConsumer delegate, float alpha) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        /**
         * Only alpha is scaled. For example, a = 200 with alpha 0.5 writes 100.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { delegate.setColor(r, g, b, Math.round(a * alpha)); return this; }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    }

    private LocalBodyFade() {}
}
