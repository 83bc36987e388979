package net.minecraft.client.renderer;

// Stand-in for Minecraft's MultiBufferSource, written for this project from the way the mod calls it.

import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Both buffer arguments are ignored here; Minecraft builds the source on them.
     */
    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> buffers, ByteBufferBuilder fallback) {
        return new BufferSource();
    }

    /** Gives counting builders and draws nothing when a batch ends. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) { return new BufferBuilder(null, type.mode(), type.format()); }

        public void endBatch() {}
        public void endBatch(RenderType type) {}
    }
}
