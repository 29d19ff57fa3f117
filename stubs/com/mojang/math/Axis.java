/*
 * Stand-in of Minecraft 1.20.1's Axis, for running the mod here without the game.
 */
package com.mojang.math;

import org.joml.Quaternionf;

/** An axis to rotate about. */
@FunctionalInterface
public interface Axis {
    /** ZP: the axis pointing out of the screen. */
    Axis f_252403_ = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));

    /** rotationDegrees: the rotation by the angle about this axis. */
    Quaternionf m_252977_(float degrees);
}
