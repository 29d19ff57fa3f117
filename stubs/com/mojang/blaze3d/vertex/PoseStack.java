/*
 * Stand-in of Minecraft 1.20.1's PoseStack, for running the mod here without the game.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms; drawing goes through the top one. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    /** Starts with the identity transform. */
    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    /** pushPose: saves a copy of the current transform. */
    public void m_85836_() {
        stack.push(new Pose(new Matrix4f(stack.peek().pose)));
    }

    /** popPose: goes back to the transform saved by the matching push. */
    public void m_85849_() {
        stack.pop();
    }

    /** translate. */
    public void m_252880_(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    /** scale. */
    public void m_85841_(float x, float y, float z) {
        stack.peek().pose.scale(x, y, z);
    }

    /** mulPose: rotates by the quaternion. */
    public void m_252781_(Quaternionf rotation) {
        stack.peek().pose.rotate(rotation);
    }

    /** last: the current transform. */
    public Pose m_85850_() {
        return stack.peek();
    }

    /** One entry of the stack. */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        /** pose: the position matrix. */
        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
