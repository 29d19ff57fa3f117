/*
 * Draws KeyFlow screen elements from a few primitives: roundRect and roundRing rasterise rounded
 * rectangles row by row in physical pixels, queue one quad per pixel run through quad, and map
 * those runs back to GUI units with the inverse GUI scale. Cards, buttons, chips, toggles, sliders
 * and tooltips are all built from those shapes plus text. Text goes through styled, which picks the
 * custom fonts or the default styling from the smooth-font setting, and through draw, which keeps
 * fractional positions. Widgets take an id and the mouse position, get animated blend factors from
 * Motion, and return hover state so callers can handle clicks.
 */
package dev.keyflow.client.gui.theme;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.keyflow.config.KeyFlowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Shared drawing primitives for every KeyFlow screen: anti-aliased rounded
 * surfaces (glassmorphism), an icon set, buttons, toggles, segmented
 * controls, chips, sliders and inputs — all hand-rolled on top of
 * {@link GuiGraphics}.
 *
 * <p>Rounded surfaces are snapped to physical pixels (GUI coordinates
 * multiplied by the GUI scale).</p>
 */
public final class Ui {

    private Ui() {
    }

    /**
     * Font ids applied through Style only when smooth fonts are on; c picks between them by the
     * bold flag.
     */
    public static final ResourceLocation FONT = new ResourceLocation("omnikey", "ui");
    public static final ResourceLocation FONT_BOLD = new ResourceLocation("omnikey", "ui_bold");

    /**
     * Half-open test: left and top edges count as inside, right and bottom edges do not, so two
     * rects that share an edge never both report a hit. Example: x=10, w=20 accepts mx from 10 up
     * to but not including 30.
     */
    public static boolean hit(double mx, double my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ------------------------------------------------------------- colour ---

    public static int alpha(int argb, float factor) {
        // Scales only the alpha byte, with factor clamped to [0,1], and keeps RGB as it is.
        // Example: 0x80FFFFFF with factor 0.5 gives round(128*0.5)=64, so 0x40FFFFFF; factor 0
        // gives a fully transparent colour with the same RGB.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    public static int lerp(int from, int to, float t) {
        // Clamped so out-of-range animation values never overshoot either colour.
        t = Math.max(0f, Math.min(1f, t));
        // The unsigned shift isolates alpha without sign extension, and the other channels are
        // masked after shifting. Each channel is blended on its own, e.g. red 0x3A to 0x4A at
        // t=0.5 gives 0x42.
        int a = mix(from >>> 24, to >>> 24, t);
        int r = mix((from >> 16) & 0xFF, (to >> 16) & 0xFF, t);
        int g = mix((from >> 8) & 0xFF, (to >> 8) & 0xFF, t);
        int b = mix(from & 0xFF, to & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int mix(int from, int to, float t) {
        // Rounds to nearest, so t=1 reproduces the target channel exactly.
        return Math.round(from + (to - from) * t);
    }

    // ----------------------------------------------------------- surfaces ---

    /** Solid anti-aliased rounded rect. {@code r} is the corner radius in UI px. */
    public static void roundRect(GuiGraphics g, float x, float y, float w, float h, float r, int color) {
        // Zero-size or fully transparent input draws nothing and returns before any buffer work.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        double s = scale();
        // Each edge is rounded to a whole physical pixel on its own, rather than rounding the
        // width, so shapes that share an edge line up at fractional GUI scales.
        int x0 = (int) Math.round(x * s);
        int y0 = (int) Math.round(y * s);
        int x1 = (int) Math.round((x + w) * s);
        int y1 = (int) Math.round((y + h) * s);
        // The radius is in physical pixels and capped at half the shorter side, so a large r on a
        // short rect gives a pill instead of overlapping corners. Example: scale 2, r=5 and a
        // 20x10 rect give 40x20 pixels and rad=min(10,10)=10.
        float rad = (float) Math.min(r * s, Math.min(x1 - x0, y1 - y0) / 2.0);
        // Number of pixel rows at the top and at the bottom that need per-row insets; the rows
        // between them are filled by a single quad at the end.
        int band = (int) Math.ceil(rad);

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        // quad multiplies pixel coordinates by this inverse, so vertices land back in GUI units
        // for the current matrix.
        float inv = (float) (1.0 / s);
        for (int j = 0; j < band; j++) {
            // Vertical distance from the corner circle's centre to this row's pixel centre.
            float dy = rad - (j + 0.5f);
            // Horizontal inset of the circle edge on this row, which is rad minus the chord's
            // half-width. Example: rad=4, j=0 gives dy=3.5, sqrt(16-12.25)=1.94 and an inset of
            // 2.06.
            float inset = dy <= 0 ? 0 : rad - (float) Math.sqrt(Math.max(0f, rad * rad - dy * dy));
            // solid is the first fully covered column, and cover is the share of the pixel just
            // outside it that lies inside the curve. Continuing the example: solid=3, and pixel
            // column 2 is covered 3-2.06=0.94.
            int solid = (int) Math.ceil(inset);
            float cover = solid - inset;
            // Each band row is mirrored: j counts down from the top edge and up from the bottom
            // edge, so both corner rows share one calculation. On an odd height the middle row
            // belongs to both bands and is drawn once.
            for (int yy : y0 + j == y1 - 1 - j ? new int[]{y0 + j} : new int[]{y0 + j, y1 - 1 - j}) {
                quad(m, vc, inv, x0 + solid, yy, x1 - solid, yy + 1, color);
                // Near-zero coverage is skipped. When solid is 0 the row already reaches the rect
                // edge, so there is no outer pixel to blend.
                if (cover > 0.02f && solid > 0) {
                    // Antialias edge: two partial-coverage pixels at the curve.
                    int c = alpha(color, cover);
                    quad(m, vc, inv, x0 + solid - 1, yy, x0 + solid, yy + 1, c);
                    quad(m, vc, inv, x1 - solid, yy, x1 - solid + 1, yy + 1, c);
                }
            }
        }
        // Fills the straight middle section with one quad; quad drops it when the bands cover the
        // whole height.
        quad(m, vc, inv, x0, y0 + band, x1, y1 - band, color);
        g.m_280262_();
    }

    /** Anti-aliased 1px rounded rect outline. */
    public static void roundRing(GuiGraphics g, float x, float y, float w, float h, float r, int color) {
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        double s = scale();
        int x0 = (int) Math.round(x * s);
        int y0 = (int) Math.round(y * s);
        int x1 = (int) Math.round((x + w) * s);
        int y1 = (int) Math.round((y + h) * s);
        float rad = (float) Math.min(r * s, Math.min(x1 - x0, y1 - y0) / 2.0);
        // Unlike roundRect this draws at least one band row. With radius 0, row j=0 has dy=-0.5,
        // which is at least inner=-1, so the top and bottom edges are drawn as full rows.
        int band = Math.max(1, (int) Math.ceil(rad));

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        float inv = (float) (1.0 / s);
        // The inner edge of the stroke lies one physical pixel inside the outer curve.
        float inner = rad - 1f; // 1px stroke
        for (int j = 0; j < band; j++) {
            float dy = rad - (j + 0.5f);
            float outerInset = dy <= 0 ? 0 : rad - (float) Math.sqrt(Math.max(0f, rad * rad - dy * dy));
            // start is the column holding the outer curve, and cover is how much of that column
            // lies inside it. Example: rad=4, j=1 gives dy=2.5, inset 4-sqrt(9.75)=0.88, so
            // start=0 and cover=0.12.
            int start = (int) Math.floor(outerInset);
            float cover = 1f - (outerInset - start);
            for (int yy : y0 + j == y1 - 1 - j ? new int[]{y0 + j} : new int[]{y0 + j, y1 - 1 - j}) {
                // The outermost row, j==0, is always drawn at full alpha because it forms the flat
                // top or bottom edge; deeper rows in this branch use the edge coverage.
                if (dy >= inner) {
                    // Past the inner radius the whole stroke band is solid.
                    quad(m, vc, inv, x0 + start, yy, x1 - start, yy + 1, alpha(color, j == 0 ? 1f : cover));
                    continue;
                }
                // Here the stroke ends where the inner circle begins, and end is at least start+1
                // so the edge pixel always exists. Continuing the example:
                // innerInset=4-sqrt(2.75)=2.34 and end=2, so column 0 gets 12% alpha and column 1
                // is solid.
                float innerInset = rad - (float) Math.sqrt(Math.max(0f, inner * inner - dy * dy));
                int end = Math.max(start + 1, Math.round(innerInset));
                int c = alpha(color, cover);
                quad(m, vc, inv, x0 + start, yy, x0 + start + 1, yy + 1, c);
                quad(m, vc, inv, x1 - start - 1, yy, x1 - start, yy + 1, c);
                if (end > start + 1) {
                    quad(m, vc, inv, x0 + start + 1, yy, x0 + end, yy + 1, color);
                    quad(m, vc, inv, x1 - end, yy, x1 - start - 1, yy + 1, color);
                }
            }
        }
        // The straight sides between the bands are one-pixel columns at the left and right edges.
        quad(m, vc, inv, x0, y0 + band, x0 + 1, y1 - band, color);
        quad(m, vc, inv, x1 - 1, y0 + band, x1, y1 - band, color);
        g.m_280262_();
    }

    /**
     * Pixel coordinates go in and are scaled to GUI units by inv. Empty or inverted runs are
     * dropped, which keeps zero-width inset runs and an empty middle section harmless. All four
     * vertices, ordered top-left, bottom-left, bottom-right, top-right, get the same colour.
     */
    private static void quad(Matrix4f m, VertexConsumer vc, float inv, int x0, int y0, int x1, int y1, int c) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        float fx0 = x0 * inv, fy0 = y0 * inv, fx1 = x1 * inv, fy1 = y1 * inv;
        vc.m_252986_(m, fx0, fy0, 0).m_193479_(c).m_5752_();
        vc.m_252986_(m, fx0, fy1, 0).m_193479_(c).m_5752_();
        vc.m_252986_(m, fx1, fy1, 0).m_193479_(c).m_5752_();
        vc.m_252986_(m, fx1, fy0, 0).m_193479_(c).m_5752_();
    }

    /** Glass card: translucent fill plus hairline border, no shadow. */
    public static void glass(GuiGraphics g, float x, float y, float w, float h, float r, int fill, int border) {
        // The fill is drawn before the ring so the border stays on top.
        roundRect(g, x, y, w, h, r, fill);
        roundRing(g, x, y, w, h, r, border);
    }

    /** Soft drop shadow under a floating panel. */
    public static void shadow(GuiGraphics g, float x, float y, float w, float h, float r) {
        // Four stacked rects, largest first, each grown by i on every side and moved 2 down. Each
        // layer has alpha round(0x40*0.22)=14, and the area under the panel is covered by all
        // four, so the shadow darkens toward the panel.
        for (int i = 4; i >= 1; i--) {
            roundRect(g, x - i, y - i + 2, w + 2 * i, h + 2 * i, r + i, alpha(0x40000000, 0.22f));
        }
    }

    /** Panel surface: translucent fill plus hairline border. */
    public static void panel(GuiGraphics g, float x, float y, float w, float h) {
        glass(g, x, y, w, h, 8, 0xD9161922, 0x14FFFFFF);
    }

    /** A floating window: drop shadow, opaque surface, 1px ring. */
    public static void window(GuiGraphics g, float x, float y, float w, float h) {
        shadow(g, x, y, w, h, 10);
        // The shadow is drawn first, so the card covers its centre.
        glass(g, x, y, w, h, 10, 0xFF181B25, 0x26FFFFFF);
    }

    /** Empty-slot placeholder: just a faint ring so the grid reads in space. */
    public static void slot(GuiGraphics g, float x, float y, float w, float h, float r) {
        roundRing(g, x, y, w, h, r, 0x1FFFFFFF);
    }

    /** 1px hairline divider across a rect in UI coordinates. */
    public static void divider(GuiGraphics g, float x, float y, float w) {
        // Uses the same pixel snapping as roundRect, so the line is exactly one physical pixel
        // tall at any GUI scale.
        double s = scale();
        int yy = (int) Math.round(y * s);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        quad(m, vc, (float) (1.0 / s), (int) Math.round(x * s), yy, (int) Math.round((x + w) * s), yy + 1, 0x14FFFFFF);
        g.m_280262_();
    }

    /** Flat modal dimmer over the whole screen. */
    public static void scrim(GuiGraphics g, int w, int h) {
        g.m_280509_(0, 0, w, h, 0x99050608);
    }

    // ------------------------------------------------------------- type ----

    public static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    private static boolean smooth() {
        return KeyFlowSettings.getInstance().isSmoothFont();
    }

    /**
     * With smooth fonts, bold is shown by switching to the bold font resource rather than by the
     * bold style flag; otherwise the default font gets the bold style only when asked. Measuring
     * and drawing both go through this, so widths match what is drawn.
     */
    public static Component styled(String s, boolean bold) {
        if (smooth()) {
            return Component.m_237113_(s).m_130948_(Style.f_131099_.m_131150_(bold ? FONT_BOLD : FONT));
        }
        return bold ? Component.m_237113_(s).m_130948_(Style.f_131099_.m_131136_(true)) : Component.m_237113_(s);
    }

    public static int width(String s) {
        return font().m_92852_(styled(s, false));
    }

    public static int widthBold(String s) {
        return font().m_92852_(styled(s, true));
    }

    public static int text(GuiGraphics g, String s, float x, float y, int color) {
        return draw(g, styled(s, false), x, y, color);
    }

    public static int textBold(GuiGraphics g, String s, float x, float y, int color) {
        return draw(g, styled(s, true), x, y, color);
    }

    /**
     * Truncates with an ellipsis to maxW before drawing and returns draw's result.
     */
    public static int textFit(GuiGraphics g, String s, float x, float y, int maxW, int color, boolean bold) {
        return draw(g, styled(fit(s, maxW, bold), bold), x, y, color);
    }

    /** Horizontally centred label around {@code cx}. */
    public static void textCentered(GuiGraphics g, String s, float cx, float y, int color, boolean bold) {
        // The centre is computed from the width of the same Component that is drawn, so bold
        // weight and font choice are included. The resulting x may be fractional, which sends draw
        // down its translated path.
        Component comp = styled(s, bold);
        draw(g, comp, cx - font().m_92852_(comp) / 2f, y, color);
    }

    /**
     * Null gives an empty string. Otherwise characters are removed from the end one at a time
     * until the text plus ellipsis fits; if even the ellipsis alone is too wide, the result is
     * empty rather than a bare ellipsis.
     */
    public static String fit(String s, int maxW, boolean bold) {
        if (s == null) {
            return "";
        }
        Font f = font();
        if (f.m_92852_(styled(s, bold)) <= maxW) {
            return s;
        }
        String cut = s;
        while (!cut.isEmpty() && f.m_92852_(styled(cut + "…", bold)) > maxW) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.isEmpty() ? "" : cut + "…";
    }

    /** Greedy word wrap. */
    public static List<String> wrap(String s, int maxW) {
        // Splits on single spaces and measures at regular weight. A line is broken only when it
        // already holds text, so a word wider than maxW stays on its own line unbroken. An empty
        // string gives one empty word and no lines.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && width(next) > maxW) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static int draw(GuiGraphics g, Component comp, float x, float y, int color) {
        // Whole-number positions are drawn directly at the int coordinates. Fractional ones are
        // translated first and drawn at 0,0, which keeps sub-unit placement that an int cast would
        // drop.
        if (x == (int) x && y == (int) y) {
            return g.m_280614_(font(), comp, (int) x, (int) y, color, false);
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        int r = g.m_280614_(font(), comp, 0, 0, color, false);
        g.m_280168_().m_85849_();
        return r;
    }

    // ------------------------------------------------------------ icons ----

    public enum Icon {
        /**
         * Ordinal order fixes each glyph's cell at column ordinal%4 and row ordinal/4, so
         * inserting or reordering constants moves every later glyph. The 18 entries fill rows 0 to
         * 4 of the 4x5 grid.
         */
        SEARCH, DOWNLOAD, UPLOAD, SLIDERS, PLUS, CLOSE, CHECK, LINK,
        CHEVRON_DOWN, INFO, KEYBOARD, TRASH, PENCIL, CHEVRON_RIGHT, MOUSE, BOLT, PIN, ARMOR
    }

    // One icon sheet per cell size (4 columns by 5 rows of glyphs each).
    private static final int[] ICON_CELLS = {8, 16, 32, 64};
    /**
     * Indexed in parallel with ICON_CELLS; each sheet is four cells wide and five cells tall.
     */
    private static final ResourceLocation[] ICON_SHEETS = {
            new ResourceLocation("omnikey", "textures/gui/icons_8.png"),
            new ResourceLocation("omnikey", "textures/gui/icons_16.png"),
            new ResourceLocation("omnikey", "textures/gui/icons_32.png"),
            new ResourceLocation("omnikey", "textures/gui/icons.png")
    };
    private static final int ICON_ROWS = 5;

    /** Draws one glyph in a {@code size}px UI-unit box, tinted to {@code color}. */
    public static void icon(GuiGraphics g, Icon icon, float x, float y, float size, int color) {
        int i = icon.ordinal();
        // m_280262_ runs before the shader colour changes, as it does at the end of the shape
        // methods, so shapes queued earlier are not drawn with the tint.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The current shader colour is cloned and multiplied, so a fade set by beginOpen also
        // fades icons; the clone is used to restore it afterwards.
        float[] base = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(
                base[0] * ((color >> 16) & 0xFF) / 255f,
                base[1] * ((color >> 8) & 0xFF) / 255f,
                base[2] * (color & 0xFF) / 255f,
                base[3] * ((color >>> 24) & 0xFF) / 255f);

        // Pick the smallest sheet whose cell covers the on-screen size.
        double onScreen = size * Minecraft.m_91087_().m_91268_().m_85449_();
        int sheet = 0;
        while (sheet < ICON_CELLS.length - 1 && ICON_CELLS[sheet] < onScreen) {
            sheet++;
        }
        int cell = ICON_CELLS[sheet];
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // Scaling by size/cell makes one cell fill exactly size UI units, so the chosen sheet only
        // affects sharpness, not layout.
        g.m_280168_().m_85841_(size / cell, size / cell, 1f);
        // The UV origin comes from the ordinal's column and row, and the texture size passed is
        // the whole 4x5 sheet.
        g.m_280163_(ICON_SHEETS[sheet], 0, 0, (i % 4) * cell, (i / 4) * cell, cell, cell,
                cell * 4, cell * ICON_ROWS);
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(base[0], base[1], base[2], base[3]);
    }

    /** Rotated glyph (e.g. chevron) around its centre. */
    public static void icon(GuiGraphics g, Icon icon, float x, float y, float size, int color, float degrees) {
        // Rotates about the box centre: translate to the centre, rotate, then draw the glyph
        // offset back by half its size.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + size / 2f, y + size / 2f, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        icon(g, icon, -size / 2f, -size / 2f, size, color);
        g.m_280168_().m_85849_();
    }

    // ---------------------------------------------------------- widgets ----

    public enum Kind { PRIMARY, SECONDARY, GHOST, DANGER }

    public static boolean button(GuiGraphics g, String id, float x, float y, float w, float h,
                                 String label, Kind kind, double mx, double my) {
        return button(g, id, x, y, w, h, label, null, kind, mx, my);
    }

    public static boolean button(GuiGraphics g, String id, float x, float y, float w, float h,
                                 String label, Icon icon, Kind kind, double mx, double my) {
        // The hover animation is keyed by id, so each button needs its own id to animate on its
        // own. The returned hover flag is what callers use for clicks.
        boolean hov = hit(mx, my, x, y, w, h);
        float t = Motion.hover(id, hov);
        int fill, border, text;
        switch (kind) {
            case PRIMARY -> {
                fill = lerp(0xFF3A6FE0, 0xFF4A7FF0, t);
                border = 0xFF5C8DF0;
                text = 0xFFFFFFFF;
            }
            case DANGER -> {
                // The start colour is the target RGB at zero alpha, so the fade-in changes only
                // opacity and does not pass through black.
                fill = lerp(alpha(0x26FF6B6B, 0f), 0x4DFF6B6B, t);
                border = 0x4DFF7878;
                text = 0xFFFFB4B4;
            }
            case GHOST -> {
                fill = lerp(alpha(0x16FFFFFF, 0f), 0x16FFFFFF, t);
                border = 0x00000000;
                text = lerp(0xFFA9B1C2, 0xFFE8ECF4, t);
            }
            default -> {
                fill = lerp(0x0AFFFFFF, 0x16FFFFFF, t);
                border = 0x26FFFFFF;
                text = 0xFFE8ECF4;
            }
        }
        // The radius is capped at half the height, so buttons 10 units tall or less become pills.
        float r = Math.min(5f, h / 2f);
        glass(g, x, y, w, h, r, fill, border);
        boolean bold = kind == Kind.PRIMARY;
        // The icon is half the button height, and the gap appears only when there is both an icon
        // and text. The label budget is the width minus 8 padding, the icon and the gap; e.g.
        // w=80, h=20 gives iconSize 10, gap 4 and a budget of 58.
        int iconSize = icon != null ? Math.round(h * 0.5f) : 0;
        int gap = icon != null && label != null && !label.isEmpty() ? 4 : 0;
        String fitted = label == null ? "" : fit(label, (int) w - 8 - iconSize - gap, bold);
        int tw = bold ? widthBold(fitted) : width(fitted);
        // Icon and text are centred as one group. The text is drawn at integer coordinates with
        // its top at (h-8)/2, which treats glyphs as 8 units tall.
        float cx = x + (w - (tw + iconSize + gap)) / 2f;
        if (icon != null) {
            icon(g, icon, cx, y + (h - iconSize) / 2f, iconSize, text);
        }
        if (!fitted.isEmpty()) {
            draw(g, styled(fitted, bold), Math.round(cx + iconSize + gap), Math.round(y + (h - 8) / 2f), text);
        }
        return hov;
    }

    /** Square icon-only button. */
    public static boolean iconButton(GuiGraphics g, String id, float x, float y, float size,
                                     Icon icon, double mx, double my) {
        boolean hov = hit(mx, my, x, y, size, size);
        float t = Motion.hover(id, hov);
        glass(g, x, y, size, size, 5, lerp(0x0AFFFFFF, 0x16FFFFFF, t), 0x14FFFFFF);
        // The glyph is half the button size, rounded to whole UI units, and centred.
        float is = Math.round(size * 0.5f);
        icon(g, icon, x + (size - is) / 2f, y + (size - is) / 2f, is,
                lerp(0xFFA9B1C2, 0xFFE8ECF4, t));
        return hov;
    }

    /** Small rounded chip with a label; returns its width. */
    public static int chip(GuiGraphics g, String label, float x, float y, int fill, int border, int text) {
        // The chip is a fixed 11 units tall with 4 units of padding per side; chipWidth repeats
        // the same +8 so layouts can measure before drawing.
        int w = width(label) + 8;
        glass(g, x, y, w, 11, 5.5f, fill, border);
        draw(g, styled(label, false), Math.round(x + 4), Math.round(y + 2), text);
        return w;
    }

    public static int chipWidth(String label) {
        return width(label) + 8;
    }

    public static int[] segmentWidths(String[] labels) {
        int[] w = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Each segment is wide enough for its label in either weight, because the selected one
            // is drawn bold; changing the selection therefore never changes widths.
            w[i] = Math.max(widthBold(labels[i]), width(labels[i])) + 12;
        }
        return w;
    }

    public static int segmentedWidth(String[] labels) {
        // Layout is 2 units of padding per side plus 1 unit between segments. The loop adds w+1
        // per segment and the final -1 removes the trailing gap, so widths 30 and 40 give
        // 4+31+41-1=75.
        int total = 4;
        for (int w : segmentWidths(labels)) {
            total += w + 1;
        }
        return total - 1;
    }

    public static int segmentAt(String[] labels, float x, float y, float h, double mx, double my) {
        // The outer bounds are checked first; points in the padding or the 1-unit gaps still pass
        // and then return -1 from the loop.
        if (!hit(mx, my, x, y, segmentedWidth(labels), h)) {
            return -1;
        }
        float sx = x + 2;
        int[] w = segmentWidths(labels);
        for (int i = 0; i < labels.length; i++) {
            if (mx >= sx && mx < sx + w[i]) {
                return i;
            }
            sx += w[i] + 1;
        }
        return -1;
    }

    /** Segmented control; returns hovered segment or -1. */
    public static int segmented(GuiGraphics g, String id, float x, float y, float h,
                                String[] labels, int selected, double mx, double my) {
        glass(g, x, y, segmentedWidth(labels), h, 6, 0x0AFFFFFF, 0x14FFFFFF);
        int over = segmentAt(labels, x, y, h, mx, my);
        float sx = x + 2;
        int[] w = segmentWidths(labels);
        for (int i = 0; i < labels.length; i++) {
            // Each segment has its own hover animation keyed by id#index.
            float t = Motion.hover(id + "#" + i, over == i);
            // The selected segment gets a solid accent fill whatever the hover state; the others
            // show a hover tint only while their animation value is above zero.
            if (i == selected) {
                roundRect(g, sx, y + 2, w[i], h - 4, 5, 0xFF3A6FE0);
            } else if (t > 0f) {
                roundRect(g, sx, y + 2, w[i], h - 4, 5, alpha(0x16FFFFFF, t));
            }
            boolean bold = i == selected;
            int color = i == selected ? 0xFFFFFFFF : lerp(0xFFA9B1C2, 0xFFE8ECF4, t);
            String label = labels[i];
            int tw = bold ? widthBold(label) : width(label);
            draw(g, styled(label, bold), Math.round(sx + (w[i] - tw) / 2f), Math.round(y + (h - 8) / 2f), color);
            sx += w[i] + 1;
        }
        return over;
    }

    /** iOS-style toggle. */
    public static boolean toggle(GuiGraphics g, String id, float x, float y, boolean on, double mx, double my) {
        boolean hov = hit(mx, my, x, y, 22, 12);
        // The knob position animates apart from hover under id#on, and t moves the knob from x+2
        // to x+12 inside the 22-wide track. The track colour blends from the hover-tinted fill to
        // the accent by the same t.
        float t = Motion.toward(id + "#on", on ? 1f : 0f);
        float ht = Motion.hover(id, hov);
        int track = lerp(lerp(0x16FFFFFF, 0x22FFFFFF, ht), 0xFF3A6FE0, t);
        glass(g, x, y, 22, 12, 6, track, on ? 0xFF5C8DF0 : 0x26FFFFFF);
        roundRect(g, x + 2 + t * 10, y + 2, 8, 8, 4, 0xFFFFFFFF);
        return hov;
    }

    /** Horizontal slider, value in [0,1]; draws track + knob. */
    public static void slider(GuiGraphics g, String id, float x, float y, float w, float value,
                              double mx, double my) {
        float v = Math.max(0f, Math.min(1f, value));
        // The hover area starts 4 above the track and is 12 tall, a larger target than the 3-unit
        // track. This method only draws, so turning mouse input into a value is up to the caller.
        float t = Motion.hover(id, hit(mx, my, x, y - 4, w, 12));
        roundRect(g, x, y + 1, w, 3, 1.5f, 0x22FFFFFF);
        roundRect(g, x, y + 1, w * v, 3, 1.5f, 0xFF4F8BFF);
        // The knob grows from 8 to 10 units on hover and is centred on the end of the fill at
        // y+2.5, the track's vertical middle, so at value 0 or 1 it overhangs the track end by
        // half its width.
        float k = 8 + t * 2;
        roundRect(g, x + w * v - k / 2f, y + 2.5f - k / 2f, k, k, k / 2f, 0xFFFFFFFF);
    }

    /** Draws a single-line input box; the border is highlighted while focused. */
    public static void field(GuiGraphics g, float x, float y, float w, float h, boolean focused) {
        glass(g, x, y, w, h, 5, 0x0AFFFFFF, focused ? 0xFF6FA0FF : 0x26FFFFFF);
    }

    /** Floating tooltip: window card with a bold first line and one line per entry. */
    public static void tooltip(GuiGraphics g, List<String> lines, int mx, int my) {
        if (lines.isEmpty()) {
            return;
        }
        // Height is 11 units per line plus 7 padding. Width is the widest line, with the first
        // line measured bold, plus 12.
        int w = 0, h = lines.size() * 11 + 7;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, i == 0 ? widthBold(lines.get(i)) : width(lines.get(i)));
        }
        w += 12;
        int sw = g.m_280182_(), sh = g.m_280206_();
        // Placed 10 right of and below the cursor, pulled back to stay 4 inside the right and
        // bottom edges, then held at least 4 from the left and top; the second clamp wins when the
        // tooltip is larger than the screen.
        int x = Math.min(mx + 10, sw - w - 4);
        int y = Math.min(my + 10, sh - h - 4);
        x = Math.max(4, x);
        y = Math.max(4, y);

        g.m_280168_().m_85836_();
        // Offset 400 along the third axis inside its own push/pop so the card layers above the
        // rest of the screen, and the offset ends with this tooltip.
        g.m_280168_().m_252880_(0, 0, 400);
        window(g, x, y, w, h);
        for (int i = 0; i < lines.size(); i++) {
            draw(g, styled(lines.get(i), i == 0), x + 6, y + 5 + i * 11,
                    i == 0 ? 0xFFE8ECF4 : 0xFFA9B1C2);
        }
        g.m_280168_().m_85849_();
    }

    /** Small uppercase section label. */
    public static void label(GuiGraphics g, String s, float x, float y) {
        // The root locale keeps uppercasing independent of the user's language settings.
        draw(g, styled(s.toUpperCase(Locale.ROOT), true), x, y, 0xFF8A92A3);
    }

    // ----------------------------------------------------------- motion ----

    /**
     * Modal open animation: scale about ({@code cx}, {@code cy}) from 0.96 to
     * 1.0 and fade the content in. Pair with {@link #endOpen} around the card
     * drawing.
     */
    public static void beginOpen(GuiGraphics g, String id, float cx, float cy) {
        // Motion.open gives progress t for this id; scale goes from 0.96 to 1.0 and shader alpha
        // from 0.35 to 1.0. Example: t=0.5 gives scale 0.98 and alpha 0.675. The shader colour is
        // overwritten, not multiplied, and the matrix stays pushed, so endOpen must follow.
        float t = Motion.open(id);
        float sc = 0.96f + 0.04f * t;
        g.m_280168_().m_85836_();
        // Translate to the pivot, scale, then translate back, so the content scales toward cx, cy
        // rather than toward the origin.
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-cx, -cy, 0);
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.35f + 0.65f * t);
    }

    public static void endOpen(GuiGraphics g) {
        // Queued geometry is drawn while the faded colour is still set; only then is the colour
        // reset to opaque white and the matrix pushed by beginOpen popped.
        g.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();
    }

    // ------------------------------------------------------------- core ----

    private static double scale() {
        // The window's GUI scale factor: all pixel snapping multiplies by it, and quad divides by
        // it through inv.
        return Minecraft.m_91087_().m_91268_().m_85449_();
    }

}
