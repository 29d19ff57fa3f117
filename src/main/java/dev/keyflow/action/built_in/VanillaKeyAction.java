/*
 * Turns an OmniKey trigger into a press of an existing KeyMapping named by targetKeyMappingName.
 * execute resolves the mapping and drops the trigger when the mapping's conflict context is
 * inactive. It lets a few screen keys open their screen directly; otherwise press either holds the
 * mapping while the triggering physical key is down (tracked in HELD) or pulses it for a couple of
 * tick ends (tracked in PULSES). onClientTickEnd, onPhysicalKeyRelease and releaseAll end those
 * presses through letGo, which lifts a mapping only once neither map still backs it.
 */
package dev.keyflow.action.built_in;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.gui.KeyFlowScreen;
import dev.keyflow.input.InputEngine;
import dev.keyflow.input.KeyOwnership;
import dev.keyflow.input.ModKeyEvents;
import dev.keyflow.mixin.KeyMappingAccessor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Routes an input to a vanilla/mod keybind by name, holding or pulsing the
 * mapping so Minecraft's polling sees the press.
 */
public final class VanillaKeyAction implements IAction {

    /** GLFW key -> mappings held down while that physical key stays down. */
    private static final Map<Integer, Set<KeyMapping>> HELD = new ConcurrentHashMap<>();

    /** Mappings pressed for a single tap -> client ticks left to keep them in
     * the poll window. See press(). */
    private static final Map<KeyMapping, Integer> PULSES = new ConcurrentHashMap<>();

    /** Ticks a single tap keeps a mapping reading "down" for Minecraft's poll. */
    static final int PULSE_TICK_ENDS = 2;

    private final String id;
    /**
     * Matched exactly against m_90860_() in getTargetKeyMapping, switched on in
     * openScreenDirectly, and used as the translation key for display names.
     */
    private final String targetKeyMappingName;

    // GLFW modifier key range; holdsKeyBoundTo never shadows these.
    private static final int GLFW_FIRST_MODIFIER = GLFW.GLFW_KEY_LEFT_SHIFT;
    private static final int GLFW_LAST_MODIFIER = GLFW.GLFW_KEY_RIGHT_SUPER;

    public VanillaKeyAction(String uniqueId, String targetKeyMappingName) {
        this.id = uniqueId;
        this.targetKeyMappingName = targetKeyMappingName;
    }

    @Override
    public void execute(ActionContext ctx) {
        KeyMapping km = getTargetKeyMapping();
        if (km == null) {
            KeyFlowMod.LOGGER.warn("[OmniKey] VanillaKeyAction: could not find KeyMapping '{}'", targetKeyMappingName);
            return;
        }

        // Hard safety: never force a keymapping whose context isn't active.
        if (!km.getKeyConflictContext().isActive()) {
            return;
        }

        // ctx and its Minecraft may both be null; without a Minecraft the direct-screen shortcut
        // is skipped but the press path still runs.
        Minecraft mc = ctx != null && ctx.getMinecraft() != null ? ctx.getMinecraft() : null;

        // Some screen keys get their screen opened directly.
        if (mc != null && openScreenDirectly(mc)) {
            return;
        }

        // The triggering physical key decides between hold and tap; onOwnKey
        // tells whether that trigger involves the mapping's own bound key.
        int physicalKeyCode = ctx != null && ctx.getDescriptor() != null ? ctx.getDescriptor().getKeyCode() : 0;
        // 0 means no physical key, which makes press treat the trigger as a tap. onOwnKey is true
        // only when KeyOwnership gives a code other than -1 and the descriptor involves that code.
        int own = KeyOwnership.mappingKeyCode(km);
        boolean onOwnKey = own != -1
                && ctx != null && ctx.getDescriptor() != null
                && ctx.getDescriptor().involves(own);
        press(km, physicalKeyCode, onOwnKey);
    }

    /** Opens the settings, inventory or advancements screen directly.
     * Returns true when this action handled the key. */
    private boolean openScreenDirectly(Minecraft mc) {
        // A true result skips press entirely, so these mappings get no click-count bump, no down
        // state and no ModKeyEvents notification.
        switch (targetKeyMappingName) {
            case "key.omnikey.open_settings" -> {
                mc.execute(KeyFlowScreen::open);
                return true;
            }
            case "key.inventory" -> {
                mc.execute(() -> {
                    // Acts as a toggle. It opens an InventoryScreen when mc.f_91080_ is null and
                    // mc.f_91080_ is set, closes it when an InventoryScreen is already showing,
                    // and otherwise does nothing. The check runs when the mc.execute task runs,
                    // not when it is queued.
                    if (mc.f_91080_ == null && mc.f_91074_ != null) {
                        mc.m_91152_(new InventoryScreen(mc.f_91074_));
                    } else if (mc.f_91080_ instanceof InventoryScreen) {
                        mc.m_91152_(null);
                    }
                });
                return true;
            }
            case "key.advancements" -> {
                mc.execute(() -> {
                    // Only opens, never closes; nothing happens unless mc.f_91080_ is null and
                    // both mc.f_91074_ and its f_108617_ are present.
                    if (mc.f_91080_ == null && mc.f_91074_ != null && mc.f_91074_.f_108617_ != null) {
                        mc.m_91152_(new AdvancementsScreen(mc.f_91074_.f_108617_.m_105145_()));
                    }
                });
                return true;
            }
            case "key.chat", "key.command" -> {
                // Handled through the regular press path.
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Bumps the mapping's click count and presses it. While the physical key
     * is down the press is held until that key goes up; otherwise the mapping
     * is pulsed for {@link #PULSE_TICK_ENDS} client tick ends.
     */
    private static void press(KeyMapping km, int physicalKeyCode, boolean onOwnKey) {
        // Only mappings implementing KeyMappingAccessor get the click-count bump; others receive
        // just m_7249_(true).
        if (km instanceof KeyMappingAccessor accessor) {
            accessor.setClickCount(accessor.getClickCount() + 1);
        }
        InputEngine engine = KeyFlowMod.getInputEngine();
        // Holds only when the engine reports the trigger key still down at this moment; a null
        // engine or code 0 falls back to a pulse. Holds are filed per physical key, so one key can
        // hold several mappings and one mapping can sit under several keys.
        if (physicalKeyCode != 0 && engine != null && engine.getKeyState().isDown(physicalKeyCode)) {
            km.m_7249_(true);
            // Released by onPhysicalKeyRelease when the key comes up.
            HELD.computeIfAbsent(physicalKeyCode, k -> ConcurrentHashMap.newKeySet()).add(km);
        } else {
            // A tap keeps the mapping down for a few client ticks so
            // Minecraft's poll sees it.
            km.m_7249_(true);
            // A re-tap resets the count to PULSE_TICK_ENDS instead of adding to it. With 2, the
            // first tick end leaves 1 and keeps the mapping down; the second reaches 0, removes
            // the entry and calls letGo.
            PULSES.put(km, PULSE_TICK_ENDS);
        }
        ModKeyEvents.pressed(km, onOwnKey);
    }

    /**
     * Ends one of OmniKey's presses. Skipped while the mapping is still held
     * by another pulse or held key.
     */
    private static void letGo(KeyMapping km) {
        // Callers remove their own PULSES or HELD entry before calling here. That way the mapping
        // is lifted only when no other pulse or held key still references it.
        if (isKeyFlowHolding(km)) {
            return; // still backed by a held physical key or a pulse
        }
        km.m_7249_(false);
        ModKeyEvents.released(km);
    }

    /** Called at every client tick END to expire tap-pulses. Also forwards
     * the tick end to ModKeyEvents. */
    public static void onClientTickEnd() {
        ModKeyEvents.onClientTickEnd();
        // Iterates over a snapshot, so entries may be put or removed during the loop. An entry
        // removed meanwhile reads as 0 via getOrDefault, giving -1, and is released.
        for (KeyMapping km : PULSES.keySet().toArray(new KeyMapping[0])) {
            int left = PULSES.getOrDefault(km, 0) - 1;
            if (left > 0) {
                PULSES.put(km, left);
            } else {
                PULSES.remove(km);
                letGo(km);
            }
        }
    }

    /** The physical key went up: undo every press it still holds. */
    public static void onPhysicalKeyRelease(int physicalKeyCode) {
        // The whole set is removed first, so letGo no longer sees this key's holds but still sees
        // holds filed under other keys.
        Set<KeyMapping> held = HELD.remove(physicalKeyCode);
        if (held == null) {
            return;
        }
        for (KeyMapping km : held) {
            letGo(km);
        }
    }

    /** Releases everything currently held: pending pulses and tracked holds. */
    public static void releaseAll() {
        // A mapping that is also held under a physical key survives this first loop. It is
        // released in the second loop, when its last key entry goes.
        for (KeyMapping km : PULSES.keySet().toArray(new KeyMapping[0])) {
            PULSES.remove(km);
            letGo(km);
        }
        for (Integer key : HELD.keySet().toArray(new Integer[0])) {
            onPhysicalKeyRelease(key);
        }
    }

    /** True while OmniKey itself is pulsing or holding this mapping. */
    public static boolean isKeyFlowHolding(KeyMapping km) {
        if (PULSES.containsKey(km)) {
            return true;
        }
        for (Set<KeyMapping> set : HELD.values()) {
            if (set.contains(km)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when OmniKey holds or pulses a mapping bound to the given GLFW key
     * while no screen is open. Modifier keys are exempt.
     */
    public static boolean isHoldingKeyBoundTo(int glfwKey) {
        // Nothing held or pulsed: nothing to shadow.
        if (HELD.isEmpty() && PULSES.isEmpty()) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91080_ != null) {
            return false;
        }
        return holdsKeyBoundTo(glfwKey);
    }

    /** True when some held or pulsed OmniKey mapping is bound to the given
     * GLFW key. Modifier keys always return false. */
    public static boolean holdsKeyBoundTo(int glfwKey) {
        // For example, key 340 returns false even if a held mapping is bound to it.
        if (glfwKey >= GLFW_FIRST_MODIFIER && glfwKey <= GLFW_LAST_MODIFIER) {
            return false;
        }
        for (KeyMapping km : PULSES.keySet()) {
            if (boundTo(km, glfwKey)) {
                return true;
            }
        }
        for (Set<KeyMapping> set : HELD.values()) {
            for (KeyMapping km : set) {
                if (boundTo(km, glfwKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean boundTo(KeyMapping km, int glfwKey) {
        // Only InputConstants.Type.KEYSYM bindings can match, so mappings of any other type never
        // match a GLFW key code.
        InputConstants.Key key = km.getKey();
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == glfwKey;
    }

    /** Gameplay actions like attacking, using and moving are continuous. */
    public static boolean isContinuousGameplayAction(String mappingName) {
        if (mappingName == null) {
            return false;
        }
        return switch (mappingName) {
            case "key.attack", "key.use", "key.pickItem",
                 "key.forward", "key.back", "key.left", "key.right",
                 "key.jump", "key.sneak", "key.sprint" -> true;
            default -> false;
        };
    }

    public KeyMapping getTargetKeyMapping() {
        VanillaKeybindClaimer.GameControls controls = VanillaKeybindClaimer.gameControls();
        if (controls == null) {
            return null;
        }
        // Returns the first exact match. It returns null when the controls list is unavailable or
        // no mapping has this name, which execute logs and ignores.
        for (KeyMapping km : controls.keyMappings()) {
            if (km.m_90860_().equals(targetKeyMappingName)) {
                return km;
            }
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        String localized = Component.m_237115_(targetKeyMappingName).getString();
        // Falls back when the lookup gives nothing, a blank string or the key itself; an unknown
        // "key.foo" displays as "Key: key.foo".
        if (localized == null || localized.isBlank() || localized.equals(targetKeyMappingName)) {
            return "Key: " + targetKeyMappingName;
        }
        return localized;
    }

    /** The localized category the underlying keybind belongs to, or
     * "Keybindings" when the mapping can't be resolved right now. */
    public String getCategoryName() {
        KeyMapping km = getTargetKeyMapping();
        if (km != null) {
            return Component.m_237115_(km.m_90858_()).getString();
        }
        return "Keybindings";
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTargetKeyMappingName() {
        return targetKeyMappingName;
    }
}
