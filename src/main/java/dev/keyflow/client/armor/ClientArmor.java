/*
 * Keeps the last armor status the server sent and turns it into status text, availability checks,
 * switch and toggle requests and result toasts. onStatus replaces the status and logs it when it
 * changes, and reset clears it when the world changes. onProfileActivated asks the server to
 * switch armor only in a world, with a status received and switching enabled. Otherwise it shows
 * one "off" toast for each period in which switching is off. onResult turns the server's replies
 * into toasts.
 */
package dev.keyflow.client.armor;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.armor.ArmorSet;
import dev.keyflow.client.share.ClientShare;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.profile.Profile;
import dev.keyflow.server.ArmorRequestMessage;
import dev.keyflow.server.ArmorResultMessage;
import dev.keyflow.server.ArmorStatusMessage;
import dev.keyflow.server.ArmorSwitchService;
import dev.keyflow.server.ArmorToggleMessage;
import dev.keyflow.server.OmniKeyNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What the client knows about the server's armor switch.
 *
 * It belongs to whichever world you joined last and is cleared when the world changes.
 */
public final class ClientArmor {

    private ClientArmor() {}

    public static void onStatus(ArmorStatusMessage msg) {
        // The previous status is kept to detect the off-to-on edge and whether anything changed.
        ArmorStatusMessage before = status;
        status = msg;
        // Every status message calls ClientShare.sayHello, even an unchanged one.
        ClientShare.sayHello();
        // Once switched on, a later switch-off gets its notice again.
        if (msg.enabled() && (before == null || !before.enabled())) offNoticeShown = false;
        // The first status always differs from null, so it is logged; identical repeats stay
        // quiet.
        if (!msg.equals(before)) {
            KeyFlowMod.LOGGER.info("[OmniKey] This server's armor switch: {} (cooldown {}){}",
                    msg.enabled() ? "on" : "off",
                    ArmorSwitchService.seconds(msg.cooldownSeconds()),
                    msg.canToggle() ? ", and you can turn it on or off" : "");
        }
    }

    /** Forgets the server's state when the world changes. */
    public static void reset() {
        status = null;
        offNoticeShown = false;
    }

    public static ArmorStatusMessage status() {
        return status;
    }

    public static boolean inWorld() {
        Minecraft mc = Minecraft.m_91087_();
        // Being in a world means both a player and a connection are present.
        return mc.f_91074_ != null && mc.m_91403_() != null;
    }

    public static String statusLine() {
        ArmorStatusMessage s = status;
        // Checks run in order: no world first, then no status, then switching off.
        if (!inWorld()) {
            return "Join a world to switch armor; you can set up the set now";
        }
        if (s == null) {
            return "This server doesn't have OmniKey, so armor can't be switched here";
        }
        if (!s.enabled()) {
            return s.canToggle()
                    ? "Armor switching is off in this world: turn it on below"
                    : "Off on this server: an operator can turn it on";
        }
        return "This server allows armor switching (cooldown "
                + ArmorSwitchService.seconds(s.cooldownSeconds()) + ")";
    }

    public static boolean available() {
        ArmorStatusMessage s = status;
        return inWorld() && s != null && s.enabled();
    }

    /**
     * Each method copies this volatile field into a local once, so all its checks see the same
     * status.
     */
    private static volatile ArmorStatusMessage status;
    private static boolean offNoticeShown;

    public static void onProfileActivated(Profile profile) {
        ArmorSet set = profile == null ? null : profile.getArmorSet();
        // A missing or empty armor set sends nothing and shows no toast.
        if (set == null || set.isEmpty()) return;
        if (!inWorld()) return;   // main menu: the profile still applied, just nothing to send yet

        ArmorStatusMessage s = status;
        if (s == null) return;    // server without OmniKey: there is simply nobody to ask

        if (!s.enabled()) {
            // The flag limits the off toast to one; it is cleared by reset or when the server
            // switches armor back on.
            if (!offNoticeShown) {
                offNoticeShown = true;
                HudOverlay.getInstance().notifyArmorToast("Armor switching",
                        s.canToggle() ? "Off: turn it on in Settings" : "Off on this server", true);
            }
            return;
        }

        try {
            // A send failure is logged rather than thrown, so activating the profile still
            // completes.
            OmniKeyNetwork.CHANNEL.sendToServer(new ArmorRequestMessage(profile.getDisplayName(), set));
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not ask the server to switch armor", e);
        }
    }

    public static void setEnabled(boolean on) {
        ArmorStatusMessage s = status;
        // Ignored when no status has arrived or the server does not allow toggling.
        if (s == null || !s.canToggle()) return;
        OmniKeyNetwork.CHANNEL.sendToServer(new ArmorToggleMessage(on));
    }

    public static void onResult(ArmorResultMessage msg) {
        HudOverlay hud = HudOverlay.getInstance();
        // A refusal wins over everything else and is shown as a warning.
        if (msg.refused() != null) {
            hud.notifyArmorToast("Armor", msg.refused(), true);
            return;
        }
        // A no-op stays silent.
        if (msg.changed().isEmpty() && msg.skipped().isEmpty()) return;

        String title = "Armor: " + msg.name();
        // With nothing skipped, the toast just names the set and is not flagged as a warning.
        if (msg.skipped().isEmpty()) {
            hud.notifyArmorToast("Armor", msg.name(), false);
            return;
        }
        // One skipped wanted id and an empty changed list give "Nothing changed: " followed by
        // that item's name and the skip reason's label in brackets; if anything changed, the
        // prefix is "Skipped ".
        List<String> parts = new ArrayList<>();
        for (ArmorResultMessage.Skipped s : msg.skipped()) {
            parts.add(itemName(s.wanted()) + " (" + s.reason().label + ")");
        }
        hud.notifyArmorToast(title,
                (msg.changed().isEmpty() ? "Nothing changed: " : "Skipped ") + String.join(", ", parts),
                true);
    }

    /**
     * The display name of the item with the given registry id, or the id itself
     * when it does not name a known item; "?" when there is no id.
     */
    static String itemName(String wanted) {
        // The id still needs a colon, so an id without a namespace is returned as it came.
        if (wanted == null || wanted.isEmpty()) return "?";
        ResourceLocation id = ResourceLocation.m_135820_(wanted);
        if (id == null || !wanted.contains(":")) return wanted;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // The registry key of the found item must equal the id, so a lookup that returns some
        // other item falls back to the raw id.
        return item != null && ForgeRegistries.ITEMS.getKey(item) != null
                && ForgeRegistries.ITEMS.getKey(item).equals(id)
                ? item.m_41466_().getString() : wanted;
    }

}
