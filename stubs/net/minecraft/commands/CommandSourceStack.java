/*
 * Stand-in of Minecraft 1.20.1's CommandSourceStack, for running the mod here without the game.
 */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command: a player (or other entity) or the console (no entity), on a server, with a
 * permission level. Feedback goes to the player as a system message, or to standard output for
 * the console.
 */
public class CommandSourceStack {
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;

    /** A source of {@code entity} (null: the console) on {@code server} at {@code permissionLevel}. */
    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission: whether the source's level is at least {@code level}. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getTextName: the entity's name, or "Server" for the console. */
    public String m_81368_() {
        return entity != null ? entity.m_5446_().getString() : "Server";
    }

    /**
     * sendSuccess: the message goes to the source; when {@code broadcastToAdmins}, also to the
     * other ops online and to the console, as "[name: message]".
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        tell(text);
        if (!broadcastToAdmins) return;
        Component notice = Component.m_237113_("[" + m_81368_() + ": " + text.getString() + "]");
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (op != entity && server.m_6846_().m_11303_(op.m_36316_())) op.m_213846_(notice);
        }
        if (entity != null) System.out.println(notice.getString());
    }

    /** sendFailure: the message goes to the source. */
    public void m_81352_(Component message) {
        tell(message);
    }

    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            System.out.println(message.getString());
        }
    }
}
