/*
 * Holds chat notices raised before chat can show them and later posts them to the in-game chat.
 * add queues non-null messages in a shared synchronized list. Once the GUI exists, flushToChat
 * drains the list in one step and passes delivery to the client's executor.
 */
package dev.keyflow.client;

import dev.keyflow.KeyFlowMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class StartupNotices {

    private static final List<Component> PENDING = Collections.synchronizedList(new ArrayList<>());

    private StartupNotices() {}

    public static void add(Component message) {
        if (message == null) return;
        PENDING.add(message);
    }

    public static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    public static void flushToChat() {
        if (PENDING.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without the game's GUI there is no chat yet; keep the notices for later.
        if (mc == null || mc.f_91065_ == null) return;
        List<Component> drained;
        // Copying and clearing under the list's own lock stops a concurrent add from being lost
        // between the two steps.
        synchronized (PENDING) {
            drained = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        mc.execute(() -> {
            for (Component message : drained) {
                // Each message is caught separately, so one failure is logged and the rest still
                // arrive.
                try {
                    mc.f_91065_.m_93076_().m_93785_(message);
                } catch (Throwable t) {
                    KeyFlowMod.LOGGER.error("[OmniKey] Could not deliver startup notice to chat: {}",
                            message.getString(), t);
                }
            }
        });
    }
}
