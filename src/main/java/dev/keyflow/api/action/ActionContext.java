package dev.keyflow.api.action;

import dev.keyflow.input.InputDescriptor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Context passed to every {@link IAction} at execution time.
 */
public final class ActionContext {

    private final Minecraft minecraft;
    /** Key combination that triggered the action (may be null for programmatic calls). */
    private final InputDescriptor descriptor;

    public ActionContext(Minecraft minecraft) {
        this(minecraft, null);
    }

    public ActionContext(Minecraft minecraft, InputDescriptor descriptor) {
        this.minecraft  = minecraft;
        this.descriptor = descriptor;
    }

    /**
     * The descriptor that triggered this action, or {@code null} if triggered programmatically.
     */
    public InputDescriptor getDescriptor() {
        return descriptor;
    }

    /** The Minecraft client instance. */
    public Minecraft getMinecraft() {
        return minecraft;
    }

    /**
     * The local player, or {@code null} if the player is not in a world.
     * Always null-check before use.
     */
    public LocalPlayer getPlayer() {
        return minecraft.f_91074_;
    }

    /** Returns {@code true} if a player is currently in a world. */
    public boolean isInGame() {
        return minecraft.f_91074_ != null && minecraft.f_91073_ != null;
    }
}
