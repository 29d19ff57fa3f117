/*
 * Stand-in of Minecraft 1.20.1's BufferBuilder, for running the mod here without the game.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Collects vertices (already through their matrix, in gui units) and hands the shapes they make to
 * a {@link Target} as filled polygons: quads as soon as their fourth vertex ends, strips and fans
 * when the buffer is ended.
 */
public class BufferBuilder implements VertexConsumer {
    /** Where shapes are painted. */
    public interface Target {
        /** Fills the polygon (gui units, transforms already applied) with a colour 0xAARRGGBB. */
        void fillPolygon(float[] xs, float[] ys, int argb);
    }

    /** The target of the frame being drawn; {@code GuiGraphics} sets it when created. */
    public static Target current;

    private final Target fixedTarget;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private final List<Vertex> vertices = new ArrayList<>();
    private float x;
    private float y;
    private int color = 0xFFFFFFFF;

    /** A builder painting into the given target, or into {@link #current} when null. */
    public BufferBuilder(Target target) {
        this.fixedTarget = target;
    }

    /** begin: starts a new shape of the given mode. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        vertices.clear();
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(new Vector3f(x, y, z));
        this.x = v.x;
        this.y = v.y;
        return this;
    }

    @Override
    public VertexConsumer m_193479_(int argb) {
        this.color = argb;
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        this.color = (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
        return this;
    }

    @Override
    public void m_5752_() {
        vertices.add(new Vertex(x, y, color));
        if (mode == VertexFormat.Mode.QUADS && vertices.size() == 4) {
            paint(0, 1, 2, 3);
            vertices.clear();
        }
    }

    /** Paints the strip or fan collected since begin and empties the buffer. */
    void end() {
        for (int i = 2; i < vertices.size(); i++) {
            if (mode == VertexFormat.Mode.TRIANGLE_STRIP) {
                paint(i - 2, i - 1, i);
            } else if (mode == VertexFormat.Mode.TRIANGLE_FAN) {
                paint(0, i - 1, i);
            }
        }
        vertices.clear();
    }

    private void paint(int... indices) {
        Target target = fixedTarget != null ? fixedTarget : current;
        if (target == null) {
            return;
        }
        float[] xs = new float[indices.length];
        float[] ys = new float[indices.length];
        int[] sum = new int[4];
        for (int k = 0; k < indices.length; k++) {
            Vertex v = vertices.get(indices[k]);
            xs[k] = v.x();
            ys[k] = v.y();
            int c = v.color();
            for (int s = 0; s < 4; s++) {
                sum[s] += (c >>> (24 - 8 * s)) & 0xFF;
            }
        }
        int argb = 0;
        for (int s = 0; s < 4; s++) {
            argb |= (sum[s] / indices.length) << (24 - 8 * s);
        }
        target.fillPolygon(xs, ys, argb);
    }

    private record Vertex(float x, float y, int color) {
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }
}
