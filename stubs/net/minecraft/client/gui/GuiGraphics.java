/*
 * Stand-in of Minecraft 1.20.1's GuiGraphics, for running the mod here without the game.
 */
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Paints one frame of the gui onto an in-memory ARGB image. Coordinates are gui units: they go
 * through the pose stack, then are multiplied by the gui scale to give image pixels. Fills, text
 * and quads are painted; blits and items are grey boxes. Everything is multiplied by the shader
 * colour of {@link RenderSystem}, and clipped to the innermost scissor rectangle.
 */
public class GuiGraphics implements BufferBuilder.Target {
    private static final int BLIT_COLOR = 0xFFC0C0C0;
    private static final int ITEM_COLOR = 0xFF8B8B8B;
    private static boolean awtTextBroken;
    private static java.awt.Font plainFont;
    private static java.awt.Font boldFont;

    private final BufferedImage image;
    private final double guiScale;
    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final BufferBuilder quads = new BufferBuilder(this);

    /**
     * A frame painting onto the image, whose size is the gui size times the gui scale. It becomes
     * the target of {@code Tesselator} shapes until the next frame is created.
     */
    public GuiGraphics(BufferedImage image, double guiScale) {
        this.image = image;
        this.guiScale = guiScale;
        this.g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        BufferBuilder.current = this;
    }

    /** The image painted so far (e.g. to save as a PNG). */
    public BufferedImage image() {
        return image;
    }

    /** guiWidth: the width in gui units. */
    public int m_280182_() {
        return (int) Math.ceil(image.getWidth() / guiScale);
    }

    /** guiHeight: the height in gui units. */
    public int m_280206_() {
        return (int) Math.ceil(image.getHeight() / guiScale);
    }

    /** pose: the transform stack drawing goes through. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource: vertices sent to it are painted as quads through their matrix. */
    public MultiBufferSource m_280091_() {
        return type -> {
            quads.m_166779_(VertexFormat.Mode.QUADS, null);
            return quads;
        };
    }

    /** flush: inert, shapes are painted as they arrive. */
    public void m_280262_() {
    }

    /** setColor: sets the shader colour. */
    public void m_280246_(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /** enableScissor: clips drawing to the rectangle (inside any outer one) until disabled. */
    public void m_280588_(int x0, int y0, int x1, int y1) {
        Rectangle rect = new Rectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        Rectangle outer = scissors.peek();
        scissors.push(outer == null ? rect : outer.intersection(rect));
    }

    /** disableScissor: goes back to the clip before the matching enable. */
    public void m_280618_() {
        scissors.pop();
    }

    /** fill: a solid rectangle between the corners. */
    public void m_280509_(int x0, int y0, int x1, int y1, int argb) {
        fillRect(x0, y0, x1, y1, argb);
    }

    /** drawString(Font, String, ...): draws plain text; returns the x where it ends. */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        return text == null ? x : m_280614_(font, Component.m_237113_(text), x, y, argb, shadow);
    }

    /** drawString(Font, Component, ...): draws styled text; returns the x where it ends. */
    public int m_280614_(Font font, Component text, int x, int y, int argb, boolean shadow) {
        int color = (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
        if (shadow) {
            drawText(text, x + 1, y + 1, color, true);
        }
        return drawText(text, x, y, color, false);
    }

    /** blit: the texture is not loaded here, a grey box stands for it. */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        fillRect(x, y, x + width, y + height, BLIT_COLOR);
    }

    /** renderItem: a grey 16x16 box for a non-empty stack. */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack != null && !stack.m_41619_()) {
            fillRect(x + 1, y + 1, x + 15, y + 15, ITEM_COLOR);
        }
    }

    /** Paints a polygon given in gui units after the pose (used by vertex buffers). */
    @Override
    public void fillPolygon(float[] xs, float[] ys, int argb) {
        int color = shaded(argb);
        if ((color >>> 24) == 0) {
            return;
        }
        Path2D.Float path = new Path2D.Float();
        for (int i = 0; i < xs.length; i++) {
            float px = (float) (xs[i] * guiScale);
            float py = (float) (ys[i] * guiScale);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        prepare(new AffineTransform());
        g2.setColor(new Color(color, true));
        g2.fill(path);
    }

    private void fillRect(float x0, float y0, float x1, float y1, int argb) {
        Matrix4f m = pose.m_85850_().m_252922_();
        float[] xs = new float[4];
        float[] ys = new float[4];
        float[][] corners = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        for (int i = 0; i < 4; i++) {
            Vector3f p = m.transformPosition(new Vector3f(corners[i][0], corners[i][1], 0));
            xs[i] = p.x;
            ys[i] = p.y;
        }
        fillPolygon(xs, ys, argb);
    }

    /** Draws each character in its fixed-width cell; returns the end x. */
    private int drawText(Component text, int x, int y, int color, boolean shadow) {
        int[] cursor = {x};
        text.forEachPart((style, part) -> {
            boolean bold = style.m_131154_();
            int styled = style.color() != null ? (color & 0xFF000000) | style.color() : color;
            int partColor = shadow ? (styled & 0xFF000000) | ((styled & 0xFCFCFC) >> 2) : styled;
            int cell = bold ? Font.BOLD_CHAR_WIDTH : Font.CHAR_WIDTH;
            part.codePoints().forEach(cp -> {
                drawGlyph(cp, cursor[0], y, cell, bold, partColor);
                cursor[0] += cell;
            });
        });
        return cursor[0];
    }

    private void drawGlyph(int codePoint, int x, int y, int cell, boolean bold, int argb) {
        if (Character.isWhitespace(codePoint)) {
            return;
        }
        int color = shaded(argb);
        if ((color >>> 24) == 0) {
            return;
        }
        if (!awtTextBroken) {
            try {
                if (plainFont == null) {
                    plainFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
                    boldFont = plainFont.deriveFont(java.awt.Font.BOLD);
                }
                prepare(poseTransform());
                g2.setColor(new Color(color, true));
                g2.setFont(bold ? boldFont : plainFont);
                g2.drawString(new String(Character.toChars(codePoint)), x, y + 7.5f);
                return;
            } catch (Throwable noFonts) {
                awtTextBroken = true;
            }
        }
        fillRect(x, y + 1, x + cell - 1, y + 8, argb);
    }

    /** Scale times the current pose, as a 2D transform from gui units to image pixels. */
    private AffineTransform poseTransform() {
        Matrix4f m = pose.m_85850_().m_252922_();
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return t;
    }

    /** Sets the clip of the innermost scissor, then the transform. */
    private void prepare(AffineTransform transform) {
        g2.setTransform(new AffineTransform());
        Rectangle scissor = scissors.peek();
        if (scissor == null) {
            g2.setClip(null);
        } else {
            g2.setClip((int) Math.round(scissor.x * guiScale), (int) Math.round(scissor.y * guiScale),
                    (int) Math.round(scissor.width * guiScale), (int) Math.round(scissor.height * guiScale));
        }
        g2.setTransform(transform);
    }

    /** The colour multiplied by the shader colour. */
    private static int shaded(int argb) {
        float[] s = RenderSystem.getShaderColor();
        int a = Math.round(((argb >>> 24) & 0xFF) * clamp(s[3]));
        int r = Math.round(((argb >> 16) & 0xFF) * clamp(s[0]));
        int g = Math.round(((argb >> 8) & 0xFF) * clamp(s[1]));
        int b = Math.round((argb & 0xFF) * clamp(s[2]));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
