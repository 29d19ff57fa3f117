/*
 * Stand-in of Minecraft 1.20.1's ChatComponent (the chat on the HUD), for running the mod here
 * without the game. It keeps the messages added to it, newest last.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {

    /** The messages shown in chat, oldest first. */
    private final List<Component> messages = new ArrayList<>();

    /** Adds a message to the chat. */
    public void m_93785_(Component message) {
        messages.add(message);
    }

    /** Stand-in only: the messages in chat, oldest first (a copy). */
    public List<Component> messages() {
        return new ArrayList<>(messages);
    }
}
