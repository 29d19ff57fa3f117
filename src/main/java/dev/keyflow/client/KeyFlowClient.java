/*
 * Wires the client side of the mod during Forge start-up. init hooks client setup and registers
 * three key mappings on the mod bus. Setup registers the input and timing handlers and the
 * built-in actions, then queues main-thread work that creates an action per game key, carries over
 * an older KeyFlow install, loads the config and installs the profile-switch listeners.
 * ControlsLoadedStartup delays the claimer's one-time launch pass until loading ends, and a
 * shutdown hook saves the config.
 */
package dev.keyflow.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.ActionExecutor;
import dev.keyflow.action.ActionRegistry;
import dev.keyflow.action.built_in.HotbarSlotAction;
import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.config.RenameMigration;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.hud.HudRenderer;
import dev.keyflow.input.InputEngine;
import dev.keyflow.profile.AutoProfileSwitcher;
import dev.keyflow.profile.ModProfiles;
import dev.keyflow.profile.ProfileManager;
import dev.keyflow.timing.TimingScheduler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Client-only initializer.
 */
@OnlyIn(Dist.CLIENT)
public final class KeyFlowClient {

    private KeyFlowClient() {
    }

    /**
     * Expects the mod event bus. The three KeyFlowKeyHandler mappings are registered only through
     * this RegisterKeyMappingsEvent listener.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(KeyFlowClient::onClientSetup);
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(KeyFlowKeyHandler.OPEN_SCREEN);
            event.register(KeyFlowKeyHandler.QUICK_SWITCH);
            event.register(KeyFlowKeyHandler.TOGGLE_PINS);
        });
    }

    /**
     * Objects are built and handlers registered directly, while game options, migration, config
     * and profile wiring are deferred to enqueueWork. The shutdown hook is added regardless of
     * whether the queued work ever runs.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        // Register KeyFlow's key input handler
        MinecraftForge.EVENT_BUS.register(new KeyFlowKeyHandler());

        // Create and wire default KeyFlow services
        TimingScheduler scheduler = TimingScheduler.getInstance();
        // The same scheduler instance is registered for events and also passed to the InputEngine.
        MinecraftForge.EVENT_BUS.register(scheduler);

        InputEngine inputEngine = new InputEngine(scheduler);
        MinecraftForge.EVENT_BUS.register(inputEngine);

        ActionRegistry actionRegistry = ActionRegistry.getInstance();
        registerBuiltInActions(actionRegistry);

        ProfileManager profileManager = ProfileManager.getInstance();

        // Wire global references
        KeyFlowMod.setRuntime(inputEngine, actionRegistry, profileManager);

        // Runs on the main thread once the parallel setup is done.
        event.enqueueWork(() -> {
            // Runs before ConfigSerializer.load, so the "keyflow:vanilla:" actions already exist
            // when the config is read.
            populateVanillaAndModKeyMappings();
            // Migration runs ahead of load, so a migrated config is the one that gets loaded.
            carryOverFromKeyFlow();

            ConfigSerializer.load(profileManager, actionRegistry);

            // Startup pass once the game has finished loading
            MinecraftForge.EVENT_BUS.register(new ControlsLoadedStartup(profileManager));

            // On every switch, the profile is saved only if reconcile reports a change, while sync
            // always pushes the new profile's claims.
            profileManager.addSwitchListener((from, to) -> {
                // Claim any new mod keys the profile doesn't know yet, then push the
                // full claim set to vanilla.
                if (VanillaKeybindClaimer.getInstance()
                        .reconcile(to.getBindings())) {
                    ConfigSerializer.save(profileManager);
                }
                VanillaKeybindClaimer.getInstance().sync(to.getBindings());

                // The keys this profile set up appear on screen in one compact list,
                // so they are known without opening Controls. Otherwise the list is cleared.
                HudOverlay hud = HudOverlay.getInstance();
                // The key list is shown only when the profile has a mod setup, the switch has an
                // active reason, and the setting is on. Any other switch clears a list left over
                // from before.
                if (to.getBindings().getModSetup() != null
                        && profileManager.getActiveReason() != null
                        && KeyFlowSettings.getInstance().isModKeysOnSwitch()) {
                    hud.notifyKeyList(to.getDisplayName() + " keys",
                            ModProfiles.keyListRows(to.getBindings()));
                } else {
                    hud.clearKeyList();
                }

            });
            profileManager.addSwitchListener((from, to) -> {
                ClientArmor.onProfileActivated(to);
            });

            // Auto-switch profiles
            AutoProfileSwitcher autoSwitcher = new AutoProfileSwitcher(profileManager);
            // The switcher is installed as the static instance and is also registered for tick
            // events.
            AutoProfileSwitcher.install(autoSwitcher);
            MinecraftForge.EVENT_BUS.register(autoSwitcher);

            // Register HUD renderer
            MinecraftForge.EVENT_BUS.register(new HudRenderer());

            // Wire action execution
            ActionExecutor executor = new ActionExecutor();
            // This is the only link from detected gestures to the executor; without it, gestures
            // are recognised but no action runs.
            inputEngine.addGestureListener(executor::onGesture);

            KeyFlowMod.LOGGER.info("[OmniKey] Initialised. Profiles: {}, Actions: {}",
                    profileManager.getProfileCount(),
                    actionRegistry.getAllActions().size());
        });

        // Save config on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> ConfigSerializer.save(profileManager),
                "OmniKey-ConfigSave"));
    }

    /**
     * Runs the claimer's startup pass once, on the first client tick after the loading
     * overlay is gone and mod loading has finished, then logs the key-handling mixins.
     */
    private static final class ControlsLoadedStartup {
        private final ProfileManager profileManager;
        /**
         * Set once and never cleared, so the pass runs at most once per session.
         */
        private boolean done;

        ControlsLoadedStartup(ProfileManager profileManager) {
            this.profileManager = profileManager;
        }

        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent event) {
            // Keep polling each tick until loading has finished.
            if (done || event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            if (mc.m_91265_() != null || ClientModLoader.isLoading()) {
                return; // overlay still shown or mods still loading: wait
            }
            // Marked done before the pass, so a failure below is logged once and is not retried on
            // every tick.
            done = true;
            // Controls are flagged as loaded even if the pass below throws.
            VanillaKeybindClaimer.markControlsLoaded();
            try {
                VanillaKeybindClaimer claimer = VanillaKeybindClaimer.getInstance();
                // First: adopt mod keys the active profile does not know yet.
                claimer.autoAdoptNewModKeys(profileManager.getActiveBindings());
                // No bindings in the active profile yet: seed the defaults now that the
                // key mappings are populated.
                if (profileManager.getActiveBindings().size() == 0) {
                    // Defaults are seeded only if the active registry is still empty after
                    // adoption, so adopted mod keys alone are enough to prevent seeding.
                    profileManager.populateDefaultsForAllProfiles();
                }
                // Then: reconcile every profile against the game's controls and push the
                // active profile's claims.
                claimer.reconcileAllAtLaunch(profileManager);
                claimer.sync(profileManager.getActiveBindings());
            } catch (RuntimeException e) {
                // A runtime failure is logged and startup carries on; the mixin listing below
                // still runs.
                KeyFlowMod.LOGGER.error("[OmniKey] Could not bring the profiles up to date with Controls at startup", e);
            }
            logKeyHandlingHooks();
        }
    }

    /**
     * Logs the mixins woven into key handling classes, read from the methods'
     * {@link MixinMerged} annotations.
     */
    private static void logKeyHandlingHooks() {
        // Only the declared methods of these four classes are read, so methods inherited from
        // superclasses are not listed.
        Class<?>[] classes = {KeyMapping.class, KeyboardHandler.class, MouseHandler.class, InputConstants.class};
        StringBuilder out = new StringBuilder();
        try {
            for (Class<?> c : classes) {
                // The TreeSet sorts the "mixin (priority)" strings and drops repeats, so a mixin
                // that merges many methods at one priority appears once.
                Set<String> mixins = new TreeSet<>();
                for (Method m : c.getDeclaredMethods()) {
                    MixinMerged merged = m.getAnnotation(MixinMerged.class);
                    if (merged != null) {
                        mixins.add(merged.mixin() + " (" + merged.priority() + ")");
                    }
                }
                if (!mixins.isEmpty()) {
                    out.append("\n    ").append(c.getSimpleName()).append(": ").append(String.join(", ", mixins));
                }
            }
            KeyFlowMod.LOGGER.info("[OmniKey] Mixins in key handling (lower priority runs first):{}",
                    out.length() > 0 ? out : " none");
        } catch (RuntimeException | LinkageError e) {
            KeyFlowMod.LOGGER.warn("[OmniKey] Could not list the mixins in key handling", e);
        }
    }

    /**
     * Moves a KeyFlow install to OmniKey.
     *
     * <ul>
     *   <li>Migrates the old config via {@link RenameMigration} and tells the player if it did.</li>
     *   <li>Applies KeyFlow's old keys from {@code options.txt} to OmniKey's keys.</li>
     *   <li>Warns when the old {@code keyflow} mod is still loaded.</li>
     * </ul>
     */
    private static void carryOverFromKeyFlow() {
        // The notice is queued only when migrateAndLog returns true.
        if (RenameMigration.migrateAndLog(FMLPaths.CONFIGDIR.get())) {
            StartupNotices.add(Component.m_237113_(
                    "[OmniKey] KeyFlow is now OmniKey. Your settings and profiles were carried over."
            ).m_130940_(ChatFormatting.GREEN));
        }
        applyOldKeyFlowKeys();
        // If both mods are loaded, a warning is logged and a red notice is queued for the player.
        if (ModList.get().isLoaded("keyflow")) {
            KeyFlowMod.LOGGER.warn("[OmniKey] The old KeyFlow mod is also installed; every key would be handled twice");
            StartupNotices.add(Component.m_237113_(
                    "[OmniKey] The old KeyFlow jar is still in your mods folder. Remove it: OmniKey replaces it."
            ).m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Applies KeyFlow's old keys for the open-screen and quick-switch mappings, read from
     * the game's {@code options.txt}, so existing setups keep working.
     */
    private static void applyOldKeyFlowKeys() {
        var controls = VanillaKeybindClaimer.gameControls();
        // If there are no controls or no options file, nothing is applied and both mappings keep
        // their defaults.
        if (controls == null || !Files.isRegularFile(controls.optionsFile())) {
            return;
        }
        try {
            Map<String, String> old = RenameMigration.oldKeyBindings(
                    Files.readAllLines(controls.optionsFile(), StandardCharsets.UTF_8));
            boolean changed = false;
            for (KeyMapping km : new KeyMapping[] {
                    KeyFlowKeyHandler.OPEN_SCREEN, KeyFlowKeyHandler.QUICK_SWITCH}) {
                // A mapping changes only when the old bindings map holds an entry under that
                // mapping's own m_90860_ value.
                String value = old.get(km.m_90860_());
                if (value != null) {
                    // A value such as "key.keyboard.k:SHIFT" splits into a key part and a modifier
                    // part. Without a colon the modifier is NONE, and any parts after the second
                    // are ignored.
                    String[] parts = value.split(":");
                    KeyModifier modifier = parts.length > 1
                            ? KeyModifier.valueFromString(parts[1]) : KeyModifier.NONE;
                    km.setKeyModifierAndCode(modifier, InputConstants.m_84851_(parts[0]));
                    changed = true;
                    KeyFlowMod.LOGGER.info("[OmniKey] Kept your KeyFlow key for {}: {}", km.m_90860_(), value);
                }
            }
            if (changed) {
                KeyMapping.m_90854_(); // rebuild the key lookup after the codes changed
            }
        } catch (IOException | RuntimeException e) {
            // Read or parse failures only log a warning; a mapping changed before the failure
            // keeps its new code.
            KeyFlowMod.LOGGER.warn("[OmniKey] Could not read old KeyFlow keys from options.txt; "
                    + "OmniKey's keys use their defaults", e);
        }
    }

    /**
     * Registers all built-in action types into the given registry.
     */
    private static void registerBuiltInActions(ActionRegistry reg) {
        reg.register(NullAction.INSTANCE);
        // Register 9 hotbar slot actions
        for (int i = 0; i < 9; i++) {
            // Registers keyflow:hotbar_1 through keyflow:hotbar_9 with indices 0 through 8.
            reg.register(new HotbarSlotAction("keyflow:hotbar_" + (i + 1), i));
        }
    }

    /**
     * Registers a {@link VanillaKeyAction} for every vanilla and mod {@link KeyMapping} in the
     * game options. Must be called after vanilla initialization, inside FMLClientSetupEvent
     * enqueueWork.
     */
    public static void populateVanillaAndModKeyMappings() {
        ActionRegistry reg = ActionRegistry.getInstance();
        Minecraft mc = Minecraft.m_91087_();
        // Returns without registering anything if mc, mc.f_91066_ or its f_92059_ is null.
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return;

        for (KeyMapping km : mc.f_91066_.f_92059_) {
            // Uses the same id format that SmartConflictResolver builds when it gives a game
            // mapping a free gesture.
            String id = "keyflow:vanilla:" + km.m_90860_();
            reg.registerOrReplace(new VanillaKeyAction(id, km.m_90860_()));
        }
    }

}
