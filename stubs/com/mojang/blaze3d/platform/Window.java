/*
 * Stand-in of Minecraft 1.20.1's Window (com.mojang.blaze3d.platform.Window), for running the mod
 * here without the game. There is no real window: it has a size in pixels and a gui scale, and
 * screens are laid out in the scaled size (1280x720 at scale 2 gives 640x360).
 */
package com.mojang.blaze3d.platform;

public final class Window {

    /** The handle GLFW calls are given; there is one window. */
    private static final long HANDLE = 1L;

    private final int width;
    private final int height;
    private final double guiScale;

    /** A window of width x height pixels shown at the given gui scale. */
    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The window's GLFW handle. */
    public long m_85439_() {
        return HANDLE;
    }

    /** The width in gui units (pixels divided by the gui scale). */
    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    /** The height in gui units (pixels divided by the gui scale). */
    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }

    /** The gui scale. */
    public double m_85449_() {
        return guiScale;
    }
}
