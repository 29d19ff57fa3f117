/*
 * Builds one Forge config spec with two sections, armorSwitch and sharing, and exposes each value
 * through a static getter. The static block creates every value handle and then builds SPEC, once,
 * when the class loads. Each getter returns the live config value, or a fixed fallback when the
 * value cannot be read yet, so callers never have to handle that failure themselves.
 */
package dev.keyflow.server;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * OmniKey's server-side settings: the armor switch and profile sharing.
 */
public final class ServerArmorConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.DoubleValue COOLDOWN_SECONDS;
    public static final ForgeConfigSpec.BooleanValue USE_BACKPACK;
    public static final ForgeConfigSpec.BooleanValue SHARING;

    /** Longest cooldown the config accepts, in seconds. */
    public static final double MAX_COOLDOWN = 30.0;

    static {
        // Each push opens a section and the matching pop closes it. Without the first pop, the
        // sharing keys would nest inside armorSwitch.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("OmniKey's armor switch: each profile can wear its own armor set, taken from the",
                "player's inventory or worn backpack when the profile switches in. Players need OmniKey.")
                .push("armorSwitch");
        ENABLED = b.comment("Allow the armor switch on this server. Operators can also use /omnikey armorswitch on|off.")
                .define("enabled", false);
        // The accepted range is 0 to MAX_COOLDOWN, so the cooldown can never exceed 30 seconds.
        COOLDOWN_SECONDS = b.comment("Seconds a player waits between two switches. A switch asked for meanwhile",
                "is not lost: the latest one runs when the cooldown ends.")
                .defineInRange("cooldownSeconds", 2.0, 0.0, MAX_COOLDOWN);
        USE_BACKPACK = b.comment("Also take armor from the Sophisticated Backpack a player wears (chest or back slot).")
                .define("useBackpack", true);
        b.pop();
        b.comment("OmniKey's profile sharing: a player sends another a profile as a request, which they accept",
                "or decline in OmniKey. Both need OmniKey.").push("sharing");
        // This reuses the key "enabled", but it sits in the sharing section, so it stays apart
        // from the armorSwitch value.
        SHARING = b.comment("Allow share requests on this server. Operators can also use /omnikey sharing on|off.")
                .define("enabled", true);
        b.pop();
        SPEC = b.build();
    }

    private ServerArmorConfig() {
    }

    public static boolean enabled() {
        try { return ENABLED.get(); }
        catch (IllegalStateException e) { return false; } // config not loaded yet
    }

    /**
     * The fallback of 2.0 equals the declared default.
     */
    public static double cooldownSeconds() {
        try { return COOLDOWN_SECONDS.get(); }
        catch (IllegalStateException e) { return 2.0; }
    }

    /**
     * The declared default is true, but this fallback is false, so sharing reads as off until the
     * config can be read.
     */
    public static boolean sharing() {
        try { return SHARING.get(); }
        catch (IllegalStateException e) { return false; }
    }

    /**
     * The fallback matches the declared default of true.
     */
    public static boolean useBackpack() {
        try { return USE_BACKPACK.get(); }
        catch (IllegalStateException e) { return true; }
    }

}
