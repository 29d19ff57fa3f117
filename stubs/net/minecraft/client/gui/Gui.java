/*
 * Stand-in of Minecraft 1.20.1's Gui (the in-game HUD), for running the mod here without the game.
 * It holds the chat.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {

    private final ChatComponent chat = new ChatComponent();

    /** The chat. */
    public ChatComponent m_93076_() {
        return chat;
    }
}
