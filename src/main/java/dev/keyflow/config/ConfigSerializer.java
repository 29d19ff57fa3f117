/*
 * Persists the state of a ProfileManager as JSON files and restores it. Global settings are
 * written to settings.json and mirrored into omnikey.json; each profile goes to its own file under
 * profiles/, named from its sanitized id. load reads the settings first and applies them to the
 * KeyFlowSettings singleton, then reads every profile file and moves failing ones to
 * profiles/broken/. If no profile file loaded, it migrates profiles from the legacy settings list
 * or creates a default profile. It then restores the auto order and the active profile, and last
 * runs any pending claimedKeys migration behind backups. save writes settings, then every profile,
 * then removes files queued by requestProfileDeletion; the paths and that queue are the static
 * state shared by both directions.
 */
package dev.keyflow.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.ActionRegistry;
import dev.keyflow.action.built_in.MacroAction;
import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.RunCommandAction;
import dev.keyflow.action.built_in.ToggleAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.action.macro.Macro;
import dev.keyflow.action.macro.MacroStep;
import dev.keyflow.api.action.IAction;
import dev.keyflow.armor.ArmorEffect;
import dev.keyflow.armor.ArmorPiece;
import dev.keyflow.armor.ArmorSet;
import dev.keyflow.armor.ArmorSlot;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.StartupNotices;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;
import dev.keyflow.input.KeyOwnership;
import dev.keyflow.profile.AutoRule;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Saves each profile (and its bindings) into a separate JSON file.
 * Manages global settings in settings.json.
 */
public final class ConfigSerializer {

    /**
     * Pretty printing keeps the files readable, and HTML escaping is off so characters such as
     * '<', '>', '&' and '=' in commands and names are written as they are. No custom adapters are
     * registered, so every data class below maps field by field by its public names: renaming a
     * field changes the file format. The builder does not call serializeNulls, so null fields are
     * left out of the JSON; the save code relies on this when it sets a field to null to omit it.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * The three paths are resolved lazily and cached; the getters and setConfigPathForTesting are
     * the only writers, so other code should go through the getters rather than read these fields.
     */
    private static Path baseDir;
    private static Path configPath;
    private static Path profilesDir;

    /**
     * Holds file names such as "pvp.json", not profile ids. Entries stay here across saves until
     * the file is deleted or the profile exists again. The set removes repeated requests, and its
     * order is the order in which deletions are tried.
     */
    private static final Set<String> PENDING_PROFILE_DELETIONS = new LinkedHashSet<>();

    private ConfigSerializer() {}

    // ─── Paths ────────────────────────────────────────────────────────────────

    public static Path getBaseDir() {
        // Any exception while resolving the loader's config directory falls back to config/omnikey
        // relative to the working directory; the result is cached, so the fallback sticks for the
        // rest of the run.
        if (baseDir == null) {
            try { baseDir = FMLPaths.CONFIGDIR.get().resolve("omnikey"); }
            catch (Exception e) { baseDir = Path.of("config", "omnikey"); }
        }
        return baseDir;
    }

    public static Path getProfilesDir() {
        // Derived from the base directory once and then cached; only setConfigPathForTesting
        // resets it.
        if (profilesDir == null) profilesDir = getBaseDir().resolve("profiles");
        return profilesDir;
    }

    /**
     * Not cached: recomputed from the base directory on every call, so it always follows the
     * current base directory.
     */
    public static Path getSettingsPath() { return getBaseDir().resolve("settings.json"); }

    /**
     * The legacy file sits beside the omnikey folder in the config directory, not inside it; it
     * uses the same fallback as getBaseDir when the loader path cannot be resolved.
     */
    public static Path getConfigPath() {
        if (configPath == null) {
            try { configPath = FMLPaths.CONFIGDIR.get().resolve("omnikey.json"); }
            catch (Exception e) { configPath = Path.of("config", "omnikey.json"); }
        }
        return configPath;
    }

    public static void setConfigPathForTesting(Path customPath) {
        configPath = customPath;
        // Mirrors the real layout, where omnikey.json sits beside the omnikey folder. For example,
        // /tmp/x/cfg.json gives /tmp/x/omnikey as the base and /tmp/x/omnikey/profiles for
        // profiles; a bare "cfg.json" has no parent and gives ./omnikey.
        if (customPath != null) {
            Path parent = customPath.getParent();
            baseDir = (parent != null ? parent : Path.of(".")).resolve("omnikey");
            profilesDir = baseDir.resolve("profiles");
        } else {
            // Passing null resets all three paths, so the next getter call resolves them from the
            // loader again.
            baseDir = null;
            profilesDir = null;
        }
    }

    // ─── Save ────────────────────────────────────────────────────────────────────

    private static String sanitizeFileName(String id) {
        // A null or blank id maps to "default", so such a profile writes into the same file as the
        // profile whose id is "default".
        if (id == null || id.isBlank()) return "default";
        // Every character other than ASCII letters, digits, '.', '_' and '-' becomes '_'. For
        // example, "My Profile!" gives "My_Profile_". The ids "a b" and "a_b" both map to "a_b",
        // so they share one file name.
        return id.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Queues the file of a deleted profile for removal. The file name follows {@link #sanitizeFileName},
     * the same convention {@link #save} writes with. The deletion happens on the next {@link #save}, and
     * is dropped if a profile with the same id exists again by then.
     */
    public static void requestProfileDeletion(String profileId) {
        // Blank ids are ignored here, so deleting a profile with a blank id never queues
        // default.json, even though sanitizeFileName would map it there.
        if (profileId == null || profileId.isBlank()) return;
        PENDING_PROFILE_DELETIONS.add(sanitizeFileName(profileId) + ".json");
    }

    /**
     * A null manager is a no-op. Every failure is caught and logged at the end, so callers never
     * learn that a save failed.
     */
    public static void save(ProfileManager profileManager) {
        if (profileManager == null) return;
        try {
            // Creating the profiles folder also creates the omnikey base folder above it, which
            // the settings write needs.
            Path pDir = getProfilesDir();
            Files.createDirectories(pDir);

            // 1. Save global settings (active profile, HUD status, etc.)
            saveSettings(profileManager);

            // 2. Save each profile individually to its own file
            Set<String> activeProfileFileNames = new HashSet<>();
            // If one profile write throws, the remaining profiles and the pending deletions are
            // skipped for this save, because the exception goes straight to the outer catch. A
            // profile removed from the manager without requestProfileDeletion keeps its file on
            // disk, and load reads it back on the next launch.
            for (Profile profile : profileManager.getAllProfiles()) {
                ProfileData pd = toProfileData(profile);
                // Must use the same naming as requestProfileDeletion, otherwise a re-created
                // profile would not be recognised in consumePendingDeletions.
                String fileName = sanitizeFileName(profile.getId()) + ".json";
                activeProfileFileNames.add(fileName);

                Path profilePath = pDir.resolve(fileName);

                writeJsonAtomically(profilePath, pd);
            }

            // Runs after every live profile has been written, so the set passed in is complete and
            // a re-created profile is never deleted.
            consumePendingDeletions(pDir, activeProfileFileNames);

            // Counts distinct file names, so profiles whose ids sanitize to the same name are
            // counted once.
            KeyFlowMod.LOGGER.debug("[OmniKey] Config and {} profile file(s) saved successfully.", activeProfileFileNames.size());

        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Failed to save profile files", e);
        }
    }

    /**
     * Writes the global {@code settings.json} and the legacy monolithic {@code omnikey.json}, which
     * {@link #load} still reads as a fallback. Used by {@link #save} and after the claimedKeys migration.
     */
    private static void saveSettings(ProfileManager profileManager) throws Exception {
        ConfigData settingsData = buildSettingsData(profileManager);
        // Both targets get the same data; if the first write throws, omnikey.json is not written
        // and the exception reaches the caller.
        writeJsonAtomically(getSettingsPath(), settingsData);
        writeJsonAtomically(getConfigPath(), settingsData);
    }

    /**
     * Deletes the profile files queued by {@link #requestProfileDeletion}, after the live profiles have
     * been written. A queued name that belongs to a live profile again is dropped; a file that cannot be
     * deleted stays queued and is retried on the next save.
     */
    private static void consumePendingDeletions(Path profilesDirectory, Set<String> liveProfileFileNames) {
        // Avoids creating an iterator on the common path where nothing is queued.
        if (PENDING_PROFILE_DELETIONS.isEmpty()) return;

        // An explicit iterator is needed so that entries can be removed from the set while walking
        // it.
        Iterator<String> it = PENDING_PROFILE_DELETIONS.iterator();
        while (it.hasNext()) {
            String fileName = it.next();

            // The profile came back (deleted, then re-created under the same id before this save) — the
            // file is a live profile, not a deletion target. Stop tracking it.
            if (liveProfileFileNames.contains(fileName)) { it.remove(); continue; }

            try {
                // deleteIfExists returns false when the file is already gone; the entry is still
                // removed below, and the log line is written only when a file was really deleted.
                if (Files.deleteIfExists(profilesDirectory.resolve(fileName)))
                    KeyFlowMod.LOGGER.info("[OmniKey] Deleted profile file '{}' (user deleted the profile)", fileName);
                it.remove();
            } catch (Exception e) {
                // Best-effort: the name stays in the set and is retried next save.
                KeyFlowMod.LOGGER.error(
                        "[OmniKey] Could not delete profile file '{}' — will retry on the next save", fileName, e);
            }
        }
    }

    /** Writes JSON to a .tmp file first, then swaps it in atomically to prevent corruption. */
    private static void writeJsonAtomically(Path target, Object data) throws Exception {
        // The parent is created here as well, so settings writes work even when save has not
        // created the folders first.
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        // For example, settings.json is written through settings.json.tmp. A leftover profile .tmp
        // file ends in ".tmp", so the "*.json" scan in load never reads it.
        Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
        
        // Write to temporary file
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            // The writer must be closed, and therefore flushed, before the move below. If
            // serialization throws, the target is left untouched and the .tmp file stays behind.
            GSON.toJson(data, writer);
        }
        
        // Atomically (or forcefully) rename the temp file to the target
        try {
            // ATOMIC_MOVE can fail where the file system does not support it or will not replace
            // an existing target; the fallback below then replaces the target without that
            // guarantee.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicEx) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ─── Load ───────────────────────────────────────────────────────────────

    public static void load(ProfileManager profileManager, ActionRegistry actionRegistry) {
        // Resolved once up front, so a concurrent setConfigPathForTesting cannot mix layouts
        // within one load.
        Path pDir       = getProfilesDir();
        Path settingsPath = getSettingsPath();
        Path legacyPath = getConfigPath();

        ConfigData settingsData = null;

        // 1. Read global settings (settings.json takes priority, fall back to omnikey.json)
        if (Files.exists(settingsPath)) {
            // settings.json wins even when it fails to parse: the legacy file is then not
            // consulted, and settingsData stays null. Gson returns null for an empty file, which
            // also leaves settingsData null, but without a backup.
            try (Reader reader = Files.newBufferedReader(settingsPath, StandardCharsets.UTF_8)) {
                settingsData = GSON.fromJson(reader, ConfigData.class);
            } catch (Exception e) {
                backupCorruptFile(settingsPath, e);
            }
        } else if (Files.exists(legacyPath)) {
            // Fall back to the legacy omnikey.json
            try (Reader reader = Files.newBufferedReader(legacyPath, StandardCharsets.UTF_8)) {
                settingsData = GSON.fromJson(reader, ConfigData.class);
            } catch (Exception e) {
                // A settings file that will not parse is moved aside first, so the save() that follows
                // cannot overwrite it with defaults.
                backupCorruptFile(legacyPath, e);
            }
        }

        // When no settings could be read, KeyFlowSettings keeps whatever values it already holds,
        // and steps 5 and 6 fall back to defaults.
        if (settingsData != null) {
            KeyFlowSettings settings = KeyFlowSettings.getInstance();
            // A missing flag reads as true here and for modKeysOnSwitch, pinnedKeys,
            // blurBackground and smoothFont, while reduceMotion below defaults to false. The
            // setters always run, so a missing flag resets the setting rather than keeping the
            // current value.
            settings.setHudEnabled(settingsData.hudEnabled == null || settingsData.hudEnabled);
            settings.setModKeysOnSwitch(settingsData.modKeysOnSwitch == null || settingsData.modKeysOnSwitch);
            settings.setPinnedKeys(settingsData.pinnedKeys == null || settingsData.pinnedKeys);
            // The position is applied only when both coordinates are present; a file with only one
            // of them keeps the current position.
            if (settingsData.pinnedX != null && settingsData.pinnedY != null)
                settings.setPinnedPosition(settingsData.pinnedX, settingsData.pinnedY);
            if (settingsData.pinnedSize != null) {
                // An unknown name is only logged; the setter is not called, so the size currently
                // held is left as it is.
                try { settings.setPinnedSize(KeyFlowSettings.PinnedSize.valueOf(settingsData.pinnedSize)); }
                catch (IllegalArgumentException ex) {
                    KeyFlowMod.LOGGER.warn("[OmniKey] Unknown pinned keys size '{}', using medium", settingsData.pinnedSize);
                }
            }
            // Applied only when present; otherwise the current opacity stays.
            if (settingsData.pinnedOpacity != null) settings.setPinnedOpacity(settingsData.pinnedOpacity);
            settings.setReduceMotion(settingsData.reduceMotion != null && settingsData.reduceMotion);
            settings.setBlurBackground(settingsData.blurBackground == null || settingsData.blurBackground);
            settings.setSmoothFont(settingsData.smoothFont == null || settingsData.smoothFont);
            // Any value other than 140 is passed through as is, and a missing value keeps the
            // current tap window.
            if (settingsData.tapWindowMs != null) {
                // A stored 140 ms tap window is raised to 200 ms
                settings.setTapWindowMs(settingsData.tapWindowMs == 140 ? 200 : settingsData.tapWindowMs);
            }

            // Unlike the tap window, a missing combo window is reset to 60 ms.
            settings.setComboWindowMs(settingsData.comboWindowMs != null ? settingsData.comboWindowMs : 60);

            // Hold tiers: migration for legacy saves that only have a short-hold value.
            loadHoldThresholds(settings, settingsData);

            loadWheelTime(settings, settingsData);

            // Load claimed mappings from the save; importOriginalKey records each original key.
            if (settingsData.claimedKeys != null) {
                // Imported before the pending check below, in the order Gson produced the map
                // entries.
                for (var e : settingsData.claimedKeys.entrySet())
                    VanillaKeybindClaimer.getInstance().importOriginalKey(e.getKey(), e.getValue());
            }
        }

        // The game controls are only looked up when a claimedKeys migration is pending.
        VanillaKeybindClaimer claimer = VanillaKeybindClaimer.getInstance();
        // controls is null unless a claimedKeys migration is pending, and a null value skips both
        // the backups and the migration at the end of load. The backups run here, before any
        // profile is read, because the save calls in steps 3 and 4 rewrite settings.json and
        // omnikey.json; backing up later would copy the rewritten files instead.
        VanillaKeybindClaimer.GameControls controls =
                claimer.hasPendingClaimedKeys() ? VanillaKeybindClaimer.gameControls() : null;

        // Back up the files the migration rewrites BEFORE running it.
        boolean migrationBackedUp = controls == null || backupBeforeMigration(controls.optionsFile());

        // 2. Read each profile from its own file in the profiles directory
        boolean loadedAnyProfiles = false;

        // Each file is read and applied inside its own try/catch, so one bad file skips only itself.
        // A file that fails is moved to the broken folder instead of being left in place.
        List<String> quarantined = new ArrayList<>();

        // A missing folder is not an error: a first launch, or a layout that only has the legacy
        // file, goes straight on to steps 3 and 4.
        if (Files.exists(pDir)) {
            // The glob stream is not recursive, so files moved into profiles/broken/ are never
            // read again, and .tmp leftovers do not match the pattern.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pDir, "*.json")) {
                for (Path profileFile : stream) {
                    // failure collects the reason from any of three stages (read, shape check,
                    // apply), so all of them lead to the same quarantine path.
                    ProfileData pd = null;
                    Exception failure = null;
                    try (Reader reader = Files.newBufferedReader(profileFile, StandardCharsets.UTF_8)) {
                        pd = GSON.fromJson(reader, ProfileData.class);
                    } catch (Exception e) {
                        failure = e;
                    }

                    // A file that parses to null or to a profile without an id is quarantined like
                    // a parse error, instead of being skipped silently.
                    if (failure == null && (pd == null || pd.id == null)) {
                        failure = new IllegalArgumentException(pd == null
                                ? "file is empty or not a JSON object" : "profile has no id");
                    }
                    if (failure == null) {
                        try {
                            applySingleProfileToLive(pd, profileManager, actionRegistry);
                            loadedAnyProfiles = true;
                            // Skips the quarantine below; only the files that failed reach it.
                            continue;
                        } catch (Exception e) { failure = e; }
                    }

                    // Only files that were actually moved are announced. A file that could not be
                    // moved stays in place, is only logged, and is read again on the next launch.
                    Path moved = quarantineProfileFile(profileFile, failure);
                    if (moved != null) quarantined.add(profileFile.getFileName().toString());
                }
            } catch (Exception e) {
                // Profiles loaded before the listing failed still count; if none did, steps 3 and
                // 4 run as if the folder were empty.
                KeyFlowMod.LOGGER.error("[OmniKey] Error scanning profiles directory: {}", pDir, e);
            }
        }

        // Say what was moved, once, and where it went: in the log AND in the chat.
        if (!quarantined.isEmpty()) {
            // Logged and queued as a startup notice once for all moved files, rather than once per
            // file.
            announceQuarantinedProfiles(quarantined);
        }

        // 3. Migration: if no profile files were found but the legacy config has profiles, migrate them
        if (!loadedAnyProfiles && settingsData != null
                && settingsData.profiles != null && !settingsData.profiles.isEmpty()) {
            // Also runs when every profile file was quarantined but the settings still carry a
            // legacy list. buildSettingsData never fills profiles, so the save below drops the
            // legacy list from both settings files, and the migration does not repeat once
            // per-profile files exist.
            KeyFlowMod.LOGGER.info("[OmniKey] Migrating {} profile(s) from monolithic config to individual files...",
                    settingsData.profiles.size());
            for (ProfileData pd : settingsData.profiles) {
                // Entries without an id are skipped here; the rest go through the same apply path
                // as per-profile files.
                if (pd == null || pd.id == null) continue;
                applySingleProfileToLive(pd, profileManager, actionRegistry);
            }
            // Writes one file per migrated profile, so the next launch reads them in step 2.
            save(profileManager);
            loadedAnyProfiles = true;
        }

        // 4. Fresh profile fallback (new clean install)
        if (!loadedAnyProfiles) {
            // Also reached when the folder existed but every file failed and the settings carry no
            // legacy list.
            KeyFlowMod.LOGGER.info("[OmniKey] No profile files found, starting with clean Default profile.");
            // Created only if it is missing, so a partly applied default profile is not replaced;
            // the save that follows writes default.json and the settings files.
            if (profileManager.getProfile("default").isEmpty()) {
                profileManager.createProfile("default", "Default");
            }
            save(profileManager);
        }

        // 5. Restore auto-profile order
        if (settingsData != null && settingsData.autoProfileOrder != null) {
            // Restored only after every profile exists, so the order refers to loaded profiles.
            profileManager.setAutoOrder(settingsData.autoProfileOrder);
        }

        // 6. Switch to the last active profile
        if (settingsData != null && settingsData.activeProfileId != null
                && profileManager.getProfile(settingsData.activeProfileId).isPresent()) {
            // The stored id is the one save takes from getBaseProfileId; it is used only if that
            // profile was loaded.
            profileManager.switchTo(settingsData.activeProfileId);
        } else {
            // Used when there are no settings, no stored id, or the stored profile no longer
            // exists.
            profileManager.switchTo("default");
        }

        // Run the claimedKeys migration. If the backup could not be written, the migration does NOT run;
        // claimedKeys is kept, so the next launch tries again.
        if (controls != null) {
            // A failed backup leaves claimedKeys in memory, so the next save writes it again and
            // the next launch retries the migration.
            if (!migrationBackedUp) {
                KeyFlowMod.LOGGER.error("[OmniKey] claimedKeys migration skipped: the files it rewrites could not all be backed up first. claimedKeys is kept and the migration will be retried next launch.");
                StartupNotices.add(Component
                        .m_237113_("[OmniKey] Controls an earlier OmniKey version unbound were NOT restored this time, "
                                + "because OmniKey could not back up your settings first. See the log; it will try "
                                + "again next launch.")
                        .m_130940_(ChatFormatting.RED));
            } else {
                try {
                    // Runs after the profiles are loaded and the active profile is chosen, so the
                    // migration sees the final live state.
                    claimer.migrateClaimedKeys(controls);
                    // Cleared only after migrateClaimedKeys returns; a throw skips this line and
                    // everything after it in the block.
                    claimer.clearClaimedKeys();
                    // Persist the result now, not at the next save(). This writes only settings.json and
                    // omnikey.json.
                    saveSettings(profileManager);
                } catch (Exception e) {
                    // claimedKeys is deliberately left intact so the next launch retries.
                    KeyFlowMod.LOGGER.error("[OmniKey] claimedKeys migration failed; claimedKeys is kept so it can be retried on the next launch", e);
                }
            }
        }

        // Assumes an active profile exists, which the switch in step 6 is meant to provide.
        KeyFlowMod.LOGGER.info("[OmniKey] Loaded {} profile(s). Active: '{}'",
                profileManager.getProfileCount(), profileManager.getActiveProfile().getDisplayName());
    }

    // ─── Apply saved profile to live runtime ─────────────────────────────────────

    static void applySingleProfileToLive(ProfileData pd, ProfileManager pm, ActionRegistry registry) {
        // Updates the profile in the manager in place: two files carrying the same id merge into
        // one profile, and values from the file read later win.
        if (pd == null || pd.id == null) return;

        Profile profile;
        // The default profile is always created with the name "Default", and the stored display
        // name is applied afterwards only when present.
        if ("default".equals(pd.id)) {
            // Use or create the default profile — same reference ProfileManager holds
            profile = pm.getProfile("default").orElseGet(() -> pm.createProfile(pd.id, "Default"));
            if (pd.displayName != null) profile.setDisplayName(pd.displayName);
        } else {
            // An existing profile keeps its current name unless the file carries one. A new
            // profile without a display name is named after its id; for example, id "pvp" is shown
            // as "pvp".
            if (pm.getProfile(pd.id).isPresent()) {
                profile = pm.getProfile(pd.id).get();
                if (pd.displayName != null) profile.setDisplayName(pd.displayName);
            } else {
                profile = pm.createProfile(pd.id, pd.displayName != null ? pd.displayName : pd.id);
            }
        }
        // The icon changes only when present, but the auto rule and the armor set below are always
        // set, so a file without them clears any rule or set held before.
        if (pd.iconItem != null) profile.setIconItem(pd.iconItem);
        profile.setAutoRule(toAutoRule(pd));
        profile.setArmorSet(toArmorSet(pd.armor, pd.id));
        // This return also skips keyModes, knownMappings, vanillaKeys, modProfile and pins.
        // toProfileData always writes a bindings list, even an empty one, so files written by save
        // never take this path.
        if (pd.bindings == null && pd.combos == null) return; // nothing to restore

        // Bindings are collected first and applied in one step at the end, so a profile never ends
        // up holding only part of a file's bindings.
        List<KeyBinding> validated = new ArrayList<>();
        // Keys have the form descriptor + "::" + action id. The first occurrence wins, while the
        // same input bound to two different actions keeps both bindings.
        Set<String> seenDescriptorActionPairs = new HashSet<>();

        // Merge all bindings and combos into a single list for unified validation
        List<BindingData> listed = new ArrayList<>();
        // Plain bindings come before combos, so a binding wins over an identical entry in the
        // combo list.
        if (pd.bindings != null) listed.addAll(pd.bindings);
        if (pd.combos != null)   listed.addAll(pd.combos);

        for (BindingData bd : listed) {
            if (bd == null) continue;
            try {
                KeyBinding binding = toBinding(bd, registry);
                InputDescriptor desc = binding.getDescriptor();
                // Relies on InputDescriptor.toString to tell descriptors apart; changing its
                // format changes which entries count as duplicates.
                String pairKey = desc.toString() + "::" + (binding.getAction() != null ? binding.getAction().getId() : "");

                if (seenDescriptorActionPairs.contains(pairKey)) continue;

                seenDescriptorActionPairs.add(pairKey);
                validated.add(binding);
            } catch (Exception e) {
                // A bad entry skips only itself; toBinding has already logged the invalid
                // interaction type, so that case is logged twice.
                KeyFlowMod.LOGGER.warn("[OmniKey] Skipping malformed binding in profile '{}': {}", pd.id, e.getMessage());
            }
        }

        // An empty list clears the bindings; a list in which nothing validated leaves the current
        // bindings in place.
        if (listed.isEmpty()) {
            // An explicit empty list clears the profile, for example the bindings a newly created
            // profile may start with.
            profile.getBindings().clear();
        } else if (!validated.isEmpty()) {
            // Bindings are added back in file order, plain bindings before combos.
            profile.getBindings().clear();
            for (KeyBinding kb : validated) profile.getBindings().addBinding(kb);
        }

        if (pd.keyModes != null) {
            // Keys are key codes stored as strings; for example, "32" is parsed back to 32.
            for (Map.Entry<String, String> e : pd.keyModes.entrySet()) {
                try {
                    // A non-numeric key throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so it is caught along with an unknown mode name.
                    profile.getBindings().setKeyMode(
                            Integer.parseInt(e.getKey()),
                            KeyOwnership.Mode.valueOf(e.getValue()));
                } catch (IllegalArgumentException ex) {
                    KeyFlowMod.LOGGER.warn("[OmniKey] Ignoring key mode {}={} in profile '{}'",
                            e.getKey(), e.getValue(), pd.id);
                }
            }
        }
        // Applied after the bindings are replaced; these calls only add to the registry and do not
        // clear earlier entries.
        if (pd.knownMappings != null)
            pd.knownMappings.forEach(profile.getBindings()::markKnown);
        // Vanilla mapping name → the value seen for it.
        if (pd.vanillaKeys != null)
            pd.vanillaKeys.forEach(profile.getBindings()::setSeenVanillaKey);
        // The mod mappings this profile put into the mods category.
        if (pd.modProfile != null && pd.modProfile.main != null)
            profile.getBindings().setModSetup(new BindingRegistry.ModSetup(pd.modProfile.main, pd.modProfile.kept));

        // Pinned bindings, applied after the bindings above.
        if (pd.pins != null) {
            // Pins are applied after the bindings because they refer to a descriptor and an action
            // id that should already be bound.
            for (PinData pin : pd.pins) {
                // A pin without an action id cannot be matched and is skipped without a log line.
                if (pin == null || pin.actionId == null) continue;
                try {
                    // The third argument is always true: only pinned entries are ever saved (see
                    // toProfileData).
                    profile.getBindings().setPinned(descriptorOf(pin.keyCode, pin.modifiers,
                            pin.interactionType, pin.members), pin.actionId, true);
                } catch (IllegalArgumentException ex) {
                    KeyFlowMod.LOGGER.warn("[OmniKey] Ignoring a pin in profile '{}': {}", pd.id, ex.getMessage());
                }
            }
        }
    }

    /** Rebuilds an {@link InputDescriptor} from its saved fields. */
    private static InputDescriptor descriptorOf(int keyCode, int modifiers, String type,
                                                 List<Integer> members) {
        InteractionType interactionType;
        // Rebuilds a descriptor the same way toBinding does, but without logging; the caller
        // reports the failure.
        try {
            interactionType = InteractionType.valueOf(type);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new IllegalArgumentException("Invalid InteractionType: " + type, ex);
        }
        // For combos the key code is ignored and the members carry the keys.
        if (interactionType == InteractionType.COMBO) {
            if (members == null) throw new IllegalArgumentException("A combo without members");
            // The members are boxed Integers from JSON and are unboxed into the int array that
            // combo takes.
            return InputDescriptor.combo(members.stream().mapToInt(Integer::intValue).toArray(), modifiers);
        }
        return new InputDescriptor(keyCode, modifiers, interactionType);
    }

    static void loadWheelTime(KeyFlowSettings settings, ConfigData data) {
        // The newer field wins; the legacy slowMoEnabled is read only when wheelTimeEffect is
        // absent.
        if (data.wheelTimeEffect != null) {
            try { settings.setWheelTimeEffect(KeyFlowSettings.WheelTimeEffect.valueOf(data.wheelTimeEffect)); }
            catch (IllegalArgumentException e) {
                KeyFlowMod.LOGGER.warn("[OmniKey] Unknown wheel time effect '{}', using slow motion", data.wheelTimeEffect);
                // Unlike an unknown pinned size, an unknown effect name is replaced by SLOW_MOTION
                // instead of keeping the current effect.
                settings.setWheelTimeEffect(KeyFlowSettings.WheelTimeEffect.SLOW_MOTION);
            }
        } else if (data.slowMoEnabled != null) {
            // legacy slowMoEnabled migration
            settings.setWheelTimeEffect(data.slowMoEnabled
                    ? KeyFlowSettings.WheelTimeEffect.SLOW_MOTION
                    : KeyFlowSettings.WheelTimeEffect.NONE);
        }
        // Applied on its own, so a file can set the scale without naming an effect, and the
        // reverse.
        if (data.wheelSlowMotionScale != null) settings.setWheelSlowMotionScale(data.wheelSlowMotionScale);
    }

    /**
     * Applies the saved hold-tier boundaries, or keeps the defaults.
     *
     * <p>A save with all four boundaries sets them together; one that is rejected leaves the defaults.
     * A legacy save with only a short-hold value sets just the first tier, clamped.
     */
    private static void loadHoldThresholds(KeyFlowSettings settings, ConfigData data) {
        // Start from the defaults so a partial save never keeps tiers from before this load.
        settings.resetHoldThresholds();
        // All four boundaries must be present to take this branch. A file with a short value but
        // only some of the other three takes the legacy branch below, and a file without a short
        // value keeps the defaults.
        if (data.holdMediumMs != null && data.holdLongMs != null
                && data.holdVeryLongMs != null && data.holdShortMs != null) {
            // setHoldThresholds returns false to reject the set; since the reset already ran, the
            // defaults then remain.
            if (!settings.setHoldThresholds(data.holdShortMs, data.holdMediumMs, data.holdLongMs, data.holdVeryLongMs)) {
                KeyFlowMod.LOGGER.warn("[OmniKey] Hold thresholds {}/{}/{}/{} ms are not strictly increasing with a {} ms gap; using the defaults",
                        data.holdShortMs, data.holdMediumMs, data.holdLongMs, data.holdVeryLongMs, KeyFlowSettings.MIN_HOLD_SHORT_MS);
            }
        } else if (data.holdShortMs != null) {
            // Only tier 0 is taken from the file; the other tiers keep the defaults set by
            // resetHoldThresholds.
            settings.setHoldThresholdClamped(0, data.holdShortMs);
        }
    }

    // ─── Build settings data ───────────────────────────────────────────────

    private static ConfigData buildSettingsData(ProfileManager pm) {
        // version is always written as 1 and is not read back by load.
        ConfigData d = new ConfigData();
        d.version         = 1;
        // Read back in step 6 of load and applied only if that profile still exists.
        d.activeProfileId = pm.getBaseProfileId();
        List<String> order = pm.getAutoOrder();
        // An empty order becomes null, so the field is left out of the file and load leaves the
        // manager's order untouched.
        d.autoProfileOrder = order.isEmpty() ? null : order;
        KeyFlowSettings s = KeyFlowSettings.getInstance();
        d.hudEnabled      = s.isHudEnabled();
        d.modKeysOnSwitch = s.isModKeysOnSwitch();
        d.pinnedKeys      = s.isPinnedKeys();
        d.pinnedX         = s.getPinnedX();
        d.pinnedY         = s.getPinnedY();
        d.pinnedSize      = s.getPinnedSize().name();
        d.pinnedOpacity   = s.getPinnedOpacity();
        d.reduceMotion    = s.isReduceMotion();
        d.blurBackground  = s.isBlurBackground();
        d.smoothFont      = s.isSmoothFont();
        // The getters' values are narrowed to int for the file format; load reads these back as
        // Integer.
        d.tapWindowMs     = (int) s.getTapWindowMs();
        d.comboWindowMs   = (int) s.getComboWindowMs();
        d.holdShortMs = (int) s.getHoldShortMs();
        d.holdMediumMs = (int) s.getHoldMediumMs();
        d.holdLongMs = (int) s.getHoldLongMs();
        d.holdVeryLongMs = (int) s.getHoldVeryLongMs();
        d.wheelTimeEffect  = s.getWheelTimeEffect().name();
        d.wheelSlowMotionScale = s.getWheelSlowMotionScale();

        // Persist the claimed vanilla keybindings while any are pending
        VanillaKeybindClaimer claimer = VanillaKeybindClaimer.getInstance();
        // After the migration clears the claims, this becomes null and the field disappears from
        // the next files written.
        d.claimedKeys = claimer.hasPendingClaimedKeys() ? claimer.pendingClaimedKeys() : null;
        return d;
    }

    // ─── Serialize / deserialize helpers ────────────────────────────────────

    private static KeyBinding toBinding(BindingData bd, ActionRegistry registry) {
        // valueOf(null) throws NullPointerException, so a missing type is caught here too and
        // reported as an invalid type.
        InteractionType interactionType;
        try {
            interactionType = InteractionType.valueOf(bd.interactionType);
        } catch (IllegalArgumentException | NullPointerException ex) {
            KeyFlowMod.LOGGER.warn("[OmniKey] Unknown InteractionType '{}', skipping binding", bd.interactionType);
            throw new IllegalArgumentException("Invalid InteractionType: " + bd.interactionType, ex);
        }

        InputDescriptor descriptor;
        // For combos keyCode is ignored; the members list is required and gives the keys in saved
        // order.
        if (interactionType == InteractionType.COMBO) {
            if (bd.members == null) throw new IllegalArgumentException("A combo without members");
            descriptor = InputDescriptor.combo(
                    bd.members.stream().mapToInt(Integer::intValue).toArray(),
                    bd.modifiers);
        } else {
            descriptor = new InputDescriptor(bd.keyCode, bd.modifiers, interactionType);
        }

        // Never null: resolveAction falls back to NullAction, so a binding with an unknown action
        // is kept rather than dropped.
        IAction action = resolveAction(bd, registry);
        // The search and the picker list only the registry, so a saved command or macro goes back into it.
        if (registry != null && (action instanceof RunCommandAction || action instanceof MacroAction)) registry.registerOrReplace(action);

        // An absent or unknown hold trigger must not drop the whole binding — fall back to the default.
        KeyBinding.HoldTrigger trigger = null;
        // A null trigger means no explicit trigger, which matches toData writing the field only
        // for explicit triggers.
        if (bd.holdTrigger != null) {
            try { trigger = KeyBinding.HoldTrigger.valueOf(bd.holdTrigger); }
            catch (IllegalArgumentException ex) {
                KeyFlowMod.LOGGER.warn("[OmniKey] Unknown hold trigger '{}', using the default", bd.holdTrigger);
            }
        }

        // The priority falls back to 0 and the label to null when they are missing from the JSON.
        return new KeyBinding(descriptor, action, bd.label, bd.priority, trigger);
    }

    private static IAction resolveAction(BindingData bd, ActionRegistry registry) {
        // Reached from the toggle and macro recursion below as well as from toBinding.
        if (bd == null) return NullAction.INSTANCE;

        // 1. Direct registry lookup by ID — covers any action registered with a known ID
        if (bd.actionId != null && registry != null) {
            // A registered id wins over every saved kind and param. For example, if
            // "keyflow:vanilla:key.jump" is registered, the registry's instance is returned and
            // the saved actionParam is not read.
            Optional<IAction> reg = registry.get(bd.actionId);
            if (reg.isPresent()) return reg.get();
        }

        // 2. Kind-based fallback — use actionParam to reconstruct composite actions
        //    (needed when IDs are old-style or registry doesn't have the ID)
        if ("run_command".equals(bd.actionKind) || (bd.actionId != null && bd.actionId.startsWith("keyflow:cmd:"))) {
            // Branches are tried in this order and each accepts either the kind or the id prefix,
            // so a conflicting entry takes the first match. For example, kind "macro" with an id
            // starting with "keyflow:cmd:" becomes a RunCommandAction.
            String cmd = bd.actionParam != null ? bd.actionParam : "";
            // Without an id, one is built from the command's hashCode; for example, an empty
            // command gives "keyflow:cmd:0".
            return new RunCommandAction(bd.actionId != null ? bd.actionId : "keyflow:cmd:" + cmd.hashCode(), cmd);

        } else if ("vanilla_key".equals(bd.actionKind) || (bd.actionId != null && bd.actionId.startsWith("keyflow:vanilla:"))) {
            // If actionParam is missing, derive it from actionId
            String param = bd.actionParam != null ? bd.actionParam 
                    : (bd.actionId != null ? bd.actionId.replace("keyflow:vanilla:", "") : "key.unknown");
            // The parameter falls back to the id with the prefix removed; for example,
            // "keyflow:vanilla:key.jump" gives "key.jump". With neither field present, the literal
            // "key.unknown" is used.
            return new VanillaKeyAction(bd.actionId != null ? bd.actionId : "keyflow:vanilla:" + param, param);

        } else if ("macro".equals(bd.actionKind) || (bd.actionId != null && bd.actionId.startsWith("keyflow:macro:"))) {
            // A null step list gives a macro with no steps rather than a failure.
            List<MacroStep> steps = new ArrayList<>();
            if (bd.macroSteps != null) {
                for (MacroStepData msd : bd.macroSteps) {
                    // Each step is turned into BindingData and resolved through this same method,
                    // so registry lookup and kind fallbacks apply to steps too.
                    BindingData stepData = toBindingData(msd);
                    IAction stepAction = resolveAction(stepData, registry);
                    steps.add(new MacroStep(stepAction, msd.delayMs));
                }
            }
            // Without an id, the current time in milliseconds is used, so such a macro gets a
            // different id on every load.
            return new MacroAction(
                    bd.actionId != null ? bd.actionId : "keyflow:macro:" + System.currentTimeMillis(),
                    new Macro(bd.macroName != null ? bd.macroName : "Macro", steps));

        } else if ("toggle".equals(bd.actionKind) || (bd.actionId != null && bd.actionId.startsWith("keyflow:toggle:"))) {
            // A missing side becomes NullAction, so the toggle is still built when only one side
            // is stored.
            IAction onAct  = bd.toggleOnAction  != null ? resolveAction(bd.toggleOnAction,  registry) : NullAction.INSTANCE;
            IAction offAct = bd.toggleOffAction != null ? resolveAction(bd.toggleOffAction, registry) : NullAction.INSTANCE;
            // The name comes from toggleName, then actionParam, then the literal "Toggle".
            String name = bd.toggleName != null ? bd.toggleName
                    : (bd.actionParam != null ? bd.actionParam : "Toggle");
            // The generated id uses the name in lower case with Locale.ROOT, so it does not depend
            // on the system locale; for example, "Sprint" gives "keyflow:toggle:sprint".
            String id = bd.actionId != null ? bd.actionId : "keyflow:toggle:" + name.toLowerCase(Locale.ROOT);
            return new ToggleAction(id, name, onAct, offAct);

        } else if ("none".equals(bd.actionKind) || "keyflow:none".equals(bd.actionId)) {
            // "none" is the kind describeAction writes for NullAction.
            return NullAction.INSTANCE;

        } else {
            // Log a warning and fall back to NullAction to keep the profile structure intact.
            KeyFlowMod.LOGGER.warn("[OmniKey] Unresolved action for id '{}' (kind: '{}') — falling back to NullAction.",
                    bd.actionId, bd.actionKind);
            // Kind "unknown", which describeAction writes for unlisted action types, also ends
            // here unless the id is registered.
            return NullAction.INSTANCE;
        }
    }

    /** For backward compatibility with macro steps that use plain actionId */
    private static BindingData toBindingData(MacroStepData msd) {
        // The nested form, written by toData for macro and toggle steps below the nesting cap,
        // wins. The flat fields are then not read, while delayMs still comes from the step itself.
        if (msd.action != null) return msd.action; // new format
        // legacy: reconstruct from flat id fields
        BindingData bd = new BindingData();
        // Only the action fields are copied, and the rest of the BindingData keeps its defaults
        // because resolveAction reads nothing else.
        bd.actionId   = msd.actionId;
        bd.actionKind = msd.actionKind;
        bd.actionParam = msd.actionParam;
        return bd;
    }

    /**
     * Converts the saved auto-rule fields to a live {@link AutoRule}. When the new
     * {@code autoRule} block is present it wins. Otherwise a legacy
     * {@code triggerType}/{@code triggerValue} pair is converted via
     * {@link AutoRule#fromLegacyTrigger}.
     *
     * <p>Returns {@code null} when the profile has no rule at all.
     */
    static AutoRule toAutoRule(ProfileData pd) {
        // A block whose conditions are null does not count: the legacy trigger pair below is tried
        // instead.
        if (pd.autoRule != null && pd.autoRule.conditions != null) {
            AutoRule.Combiner combiner = AutoRule.Combiner.ALL;
            // Any combiner other than the exact string "ANY", null included, gives ALL.
            if ("ANY".equals(pd.autoRule.combiner)) combiner = AutoRule.Combiner.ANY;

            List<AutoRule.Condition> conditions = new ArrayList<>();
            for (ConditionData cd : pd.autoRule.conditions) {
                // Entries without a type are skipped silently; unknown type names are logged
                // below.
                if (cd == null || cd.type == null) continue;
                try {
                    AutoRule.Type type = AutoRule.Type.valueOf(cd.type);
                    // Only the exact "EITHER" selects either hand, so an absent hand reads as
                    // MAIN.
                    AutoRule.Hand hand = "EITHER".equals(cd.hand) ? AutoRule.Hand.EITHER : AutoRule.Hand.MAIN;
                    conditions.add(new AutoRule.Condition(type, cd.value, hand));
                } catch (IllegalArgumentException ex) {
                    KeyFlowMod.LOGGER.warn("[OmniKey] Profile '{}': unknown auto-rule condition type '{}', skipped", pd.id, cd.type);
                }
            }
            // If every condition was skipped, the result is null; the legacy trigger is not
            // consulted as a fallback.
            return conditions.isEmpty() ? null : new AutoRule(combiner, conditions);
        }

        // Both legacy fields must be present. toProfileData never writes them, so they only come
        // from older files.
        if (pd.triggerType != null && pd.triggerValue != null) {
            AutoRule migrated = AutoRule.fromLegacyTrigger(pd.triggerType, pd.triggerValue);
            if (migrated == null) {
                KeyFlowMod.LOGGER.warn("[OmniKey] Profile '{}': unknown trigger type '{}', skipped", pd.id, pd.triggerType);
            } else {
                KeyFlowMod.LOGGER.info("[OmniKey] Profile '{}': converted trigger {}={} to auto rule '{}'",
                        pd.id, pd.triggerType, pd.triggerValue, migrated.getConditions().get(0).describe());
            }
            // A null result is returned as it is, so an unconvertible trigger leaves the profile
            // without a rule.
            return migrated;
        }
        return null;
    }

    /** Serialize an {@link ArmorSet} — or {@code null} for a profile that never captured one. */
    static ArmorData toArmorData(ArmorSet set) {
        // Returning null leaves "armor" out of the file; toArmorSet then returns null on load, so
        // a set with no pieces and no effect and no set load the same way.
        if (set == null || set.isUnset()) return null;
        ArmorData d = new ArmorData();
        d.head = toPieceData(set.get(ArmorSlot.HEAD));
        d.chest = toPieceData(set.get(ArmorSlot.CHEST));
        d.legs = toPieceData(set.get(ArmorSlot.LEGS));
        d.feet = toPieceData(set.get(ArmorSlot.FEET));
        // The effect is stored by its enum name and read back through ArmorEffect.byName.
        d.effect = set.effect().name();
        return d;
    }

    private static PieceData toPieceData(ArmorPiece piece) {
        if (piece == null) return null;
        PieceData d = new PieceData();
        d.item = piece.item();
        // A TreeMap writes enchantments in sorted key order, so the JSON does not change between
        // saves with the same content; an empty map is written as null and left out.
        d.enchantments = piece.enchantments().isEmpty() ? null : new TreeMap<>(piece.enchantments());
        d.name = piece.name();
        return d;
    }

    /**
     * Deserialize — or {@code null} for a profile saved without one ({@link ProfileData#armor} absent)
     * or one in which no piece is valid.
     *
     * <p>{@code profileId} is only used to report a damaged slot.
     */
    static ArmorSet toArmorSet(ArmorData d, String profileId) {
        // Mirrors toArmorData: a profile without an armor block loads with no set.
        if (d == null) return null;
        Map<ArmorSlot, ArmorPiece> pieces = new EnumMap<>(ArmorSlot.class);
        // Indexed by ArmorSlot.ordinal() below, so ArmorSlot must declare exactly HEAD, CHEST,
        // LEGS and FEET in this order.
        PieceData[] data = {d.head, d.chest, d.legs, d.feet};
        for (ArmorSlot slot : ArmorSlot.values()) {
            PieceData pd = data[slot.ordinal()];
            if (pd == null) continue; // an absent piece: the slot stays empty
            try {
                // A rejected piece leaves only its own slot empty; the other slots still load.
                pieces.put(slot, toPiece(pd));
            } catch (IllegalArgumentException ex) {
                KeyFlowMod.LOGGER.warn("[OmniKey] Ignoring the {} piece of profile '{}': {}", slot.label, profileId, ex.getMessage());
            }
        }
        // A set with no valid pieces and no effect loads as no set at all.
        ArmorSet set = new ArmorSet(pieces, ArmorEffect.byName(d.effect));
        return set.isUnset() ? null : set;
    }

    /**
     * Validates a saved piece. A piece without an item id, or with a malformed enchantment list, is
     * rejected with an {@link IllegalArgumentException}.
     */
    private static ArmorPiece toPiece(PieceData pd) {
        // For example, a blank or 300-character item id rejects the piece, and toArmorSet logs and
        // skips that slot.
        if (pd.item == null || pd.item.isBlank() || pd.item.length() > 256)
            throw new IllegalArgumentException("no item");
        // Enchantment count, id length and values are checked; a bad entry rejects only this piece.
        TreeMap<String, Integer> ench = new TreeMap<>();
        if (pd.enchantments != null) {
            // More than 64 entries reject the piece before any entry is checked.
            if (pd.enchantments.size() > 64) throw new IllegalArgumentException("too many enchantments");
            for (Map.Entry<String, Integer> e : pd.enchantments.entrySet()) {
                // A null or over-256-character id, or a null value, rejects the whole piece, not
                // only that entry.
                if (e.getKey() == null || e.getKey().length() > 256 || e.getValue() == null)
                    throw new IllegalArgumentException("a bad enchantment");
                ench.put(e.getKey(), e.getValue());
            }
        }
        // The name is cut to 64 characters.
        String name = pd.name != null && pd.name.length() > 64 ? pd.name.substring(0, 64) : pd.name;
        // The piece gets a fresh TreeMap, so the parsed data is not shared with the live piece.
        return new ArmorPiece(pd.item, ench, name);
    }

    /**
     * The inverse of applySingleProfileToLive. Fields set to null here are left out of the JSON
     * and leave the matching live state alone on load.
     */
    static ProfileData toProfileData(Profile p) {
        ProfileData pd = new ProfileData();
        pd.id          = p.getId();
        pd.displayName = p.getDisplayName();
        pd.iconItem    = p.getIconItem();
        // Always a list, even an empty one, so loading this file never takes the early return in
        // applySingleProfileToLive.
        pd.bindings    = new ArrayList<>();
        // A rule is written only when it has conditions; a profile without one has no autoRule
        // block, and load clears its rule.
        if (p.getAutoRule() != null && !p.getAutoRule().isEmpty()) {
            pd.autoRule = new AutoRuleData();
            pd.autoRule.combiner = p.getAutoRule().getCombiner().name();
            pd.autoRule.conditions = new ArrayList<>();
            for (AutoRule.Condition c : p.getAutoRule().getConditions()) {
                ConditionData cd = new ConditionData();
                cd.type  = c.type().name();
                cd.value = c.value();
                // Hand is written only for held-item conditions; load reads an absent hand as
                // MAIN.
                if (c.type() == AutoRule.Type.HELD_ITEM || c.type() == AutoRule.Type.HELD_ITEM_TAG)
                    cd.hand = c.hand().name();
                pd.autoRule.conditions.add(cd);
            }
        }

        // Combos go to a separate list that is created only when a combo exists, so profiles
        // without combos have no combos field.
        for (KeyBinding kb : p.getBindings().getAllBindings()) {
            if (kb.getDescriptor().isCombo()) {
                if (pd.combos == null) pd.combos = new ArrayList<>();
                pd.combos.add(toData(kb));
            } else {
                pd.bindings.add(toData(kb));
            }
        }
        // Per-key ownership modes + known mapping names
        if (!p.getBindings().getKeyModes().isEmpty()) {
            pd.keyModes = new LinkedHashMap<>();
            // Key codes are written as strings because JSON object keys are strings; load parses
            // them back with Integer.parseInt.
            p.getBindings().getKeyModes().forEach((key, mode) -> pd.keyModes.put(String.valueOf(key), mode.name()));
        }
        // Always written, even when empty.
        pd.knownMappings = new ArrayList<>(p.getBindings().getKnownMappings());
        // Vanilla mapping name → the value seen for it.
        if (!p.getBindings().getSeenVanillaKeys().isEmpty())
            pd.vanillaKeys = new LinkedHashMap<>(p.getBindings().getSeenVanillaKeys());

        // The mod mappings this profile put into the mods category.
        BindingRegistry.ModSetup setup = p.getBindings().getModSetup();
        // Written only when a setup exists; load also requires main to be non-null before it
        // restores the setup.
        if (setup != null) {
            pd.modProfile = new ModProfileData();
            pd.modProfile.main = setup.main();
            pd.modProfile.kept = new ArrayList<>(setup.kept());
        }

        // The armor set is saved with the profile it belongs to.
        pd.armor = toArmorData(p.getArmorSet());

        // Only pinned bindings get an entry.
        List<BindingRegistry.Pin> pins = p.getBindings().livePins();
        // Only live pins are written, and the list is omitted when there are none.
        if (!pins.isEmpty()) {
            pd.pins = new ArrayList<>();
            for (BindingRegistry.Pin pin : pins) {
                PinData d = new PinData();
                InputDescriptor desc = pin.descriptor();
                // The same descriptor fields as BindingData, rebuilt on load by descriptorOf.
                d.keyCode = desc.getKeyCode();
                d.modifiers = desc.getModifiers();
                d.interactionType = desc.getInteractionType().name();
                if (desc.isCombo()) {
                    d.members = new ArrayList<>();
                    for (int m : desc.getMembers()) d.members.add(m);
                }
                // Pins store only the action id; load matches it against the bindings restored
                // before them.
                d.actionId = pin.actionId();
                pd.pins.add(d);
            }
        }

        return pd;
    }

    private static BindingData toData(KeyBinding kb) {
        // Top-level bindings start at depth 0; nested macro and toggle actions count up from here.
        return toData(kb, 0);
    }

    /**
     * Caps sub-action recursion in {@link #toData(KeyBinding, int)}. At the cap the nested form is
     * dropped — id + kind/param are still written, so the chain keeps resolving through the id / param
     * fallbacks.
     */
    private static final int MAX_ACTION_NESTING = 8;

    /**
     * Writes the descriptor, label, priority and trigger, then the action: macros and toggles get
     * nested forms, and every other action gets kind and param from describeAction.
     */
    private static BindingData toData(KeyBinding kb, int depth) {
        BindingData d = new BindingData();
        InputDescriptor desc = kb.getDescriptor();

        d.keyCode         = desc.getKeyCode();
        d.modifiers       = desc.getModifiers();
        d.interactionType = desc.getInteractionType().name();
        // Members are written only for combos, in descriptor order; toBinding requires them for
        // combos.
        if (desc.isCombo()) {
            d.members = new ArrayList<>();
            for (int m : desc.getMembers()) d.members.add(m);
        }
        // The label may be null and is then left out of the file.
        d.label           = kb.getLabel();
        d.priority        = kb.getPriority();
        // Only the trigger the binding set explicitly; otherwise nothing is written.
        d.holdTrigger     = kb.getExplicitHoldTrigger() != null ? kb.getExplicitHoldTrigger().name() : null;

        IAction action = kb.getAction();
        // The id is always written, so load can try the registry first, whatever the action type.
        d.actionId     = action.getId();

        // Macros write their name and steps but no actionParam. Each step keeps flat id, kind and
        // param for the fallbacks, plus a nested form for nested macros and toggles.
        if (action instanceof MacroAction ma) {
            d.actionKind = "macro";
            d.macroName  = ma.getMacro().getName();
            // An empty macro writes an empty list rather than null.
            d.macroSteps = new ArrayList<>();
            for (MacroStep step : ma.getMacro().getSteps()) {
                MacroStepData msd = new MacroStepData();
                msd.delayMs      = step.getDelayMs();
                IAction stepAction = step.getAction();
                // The flat fields are written even when a nested form follows, so a step still
                // resolves by id or kind if the nested form is absent.
                msd.actionId     = stepAction.getId();
                // Also store kind + param so fallback reconstruction works
                String[] kindAndParam = describeAction(stepAction);
                msd.actionKind   = kindAndParam[0];
                msd.actionParam  = kindAndParam[1];
                // Each nested level adds one to depth; with depth starting at 0, a chain of macros
                // and toggles gets nested forms down to depth 8 and none below.
                if ((stepAction instanceof MacroAction || stepAction instanceof ToggleAction)
                        && depth < MAX_ACTION_NESTING) {
                    // The outer descriptor is reused only to build a KeyBinding; on load only the
                    // action fields of the nested form are read.
                    msd.action = toData(new KeyBinding(desc, stepAction), depth + 1);
                }
                // else: at the nesting cap → id/param-only step (still resolvable via the fallback chain)
                d.macroSteps.add(msd);
            }
        } else if (action instanceof ToggleAction ta) {
            // Toggles write toggleName but no actionParam; load takes the name from toggleName
            // first.
            d.actionKind      = "toggle";
            d.toggleName      = ta.getToggleName();
            // At the cap, both sides are left null. On load such a node resolves by id through the
            // registry, and if the id is not registered, the toggle branch builds it with
            // NullAction on both sides.
            if (depth < MAX_ACTION_NESTING) {
                // Each side is wrapped in a KeyBinding so the same serializer handles both sides,
                // including sides that are themselves toggles or macros.
                KeyBinding dummyOn  = new KeyBinding(desc, ta.getOnAction());
                KeyBinding dummyOff = new KeyBinding(desc, ta.getOffAction());
                d.toggleOnAction  = toData(dummyOn, depth + 1);
                d.toggleOffAction = toData(dummyOff, depth + 1);
            }
            // else: at the nesting cap → id-only toggle node (still resolvable via the fallback chain)
        } else {
            // Covers vanilla keys, commands, NullAction and any other action type.
            String[] kindAndParam = describeAction(action);
            d.actionKind  = kindAndParam[0];
            d.actionParam = kindAndParam[1];
        }
        return d;
    }

    /**
     * Derives {actionKind, actionParam} from an action instance.
     * Used during both save and macro-step serialization.
     */
    private static String[] describeAction(IAction action) {
        // The order of the checks decides the kind when a class matches more than one of them.
        if (action instanceof VanillaKeyAction vka)   return new String[]{"vanilla_key", vka.getTargetKeyMappingName()};
        if (action instanceof RunCommandAction rca)    return new String[]{"run_command", rca.getCommand()};
        if (action instanceof ToggleAction ta)         return new String[]{"toggle", ta.getToggleName()};
        if (action instanceof MacroAction ma)          return new String[]{"macro", ma.getMacro().getName()};
        // The kind "none" is matched by resolveAction, which returns NullAction.INSTANCE for it.
        if (action instanceof NullAction)              return new String[]{"none", ""};
        // resolveAction has no branch for "unknown", so such an action reloads as NullAction
        // unless its id is registered.
        return new String[]{"unknown", ""};
    }

    // ─── Safety rails for the claimedKeys migration ─────────────────────────────

    /**
     * Backs up every file the coming migration rewrites: settings.json, omnikey.json and the game's
     * options file.
     *
     * @return {@code false} when any of them could not be backed up — the migration is then skipped.
     */
    private static boolean backupBeforeMigration(Path optionsFile) {
        // &= does not short-circuit, so all three backups are attempted even after one fails, and
        // the result is false if any failed.
        boolean ok = true;
        ok &= backupOnce(getSettingsPath());
        ok &= backupOnce(getConfigPath());
        ok &= backupOnce(optionsFile);
        return ok;
    }

    /**
     * Copies {@code source} to {@code source.pre-s1-migration}, but only if that copy does not exist yet.
     *
     * <p>Returns whether a usable backup exists afterwards. A source that was never there is not an error.
     */
    private static boolean backupOnce(Path source) {
        // A missing source counts as backed up, so a first launch without an options or settings
        // file does not block the migration.
        if (source == null || !Files.exists(source)) return true;
        // The suffix is appended to the full file name; for example, settings.json is copied to
        // settings.json.pre-s1-migration beside it.
        Path backup = source.resolveSibling(source.getFileName() + ".pre-s1-migration");
        // An existing backup is kept as it is.
        if (Files.isRegularFile(backup)) return true;
        // Anything other than a regular file at the backup path (a directory, a symlink) is refused
        // rather than treated as a backup or written through.
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            // The returned false blocks the migration, so nothing is rewritten without a backup.
            KeyFlowMod.LOGGER.error("[OmniKey] Cannot back up {}: {} exists and is not a file",
                    source, backup.getFileName());
            return false;
        }
        // Once a backup exists, it is kept for every later migration, so it always holds the files
        // as they were before the first migration.
        try {
            // No REPLACE_EXISTING: an entry that appeared at the backup path must make the copy fail.
            Files.copy(source, backup);
            KeyFlowMod.LOGGER.info("[OmniKey] Backed up {} to {} before the claimedKeys migration.",
                    source.getFileName(), backup.getFileName());
            return true;
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not back up {} before the claimedKeys migration", source, e);
            return false;
        }
    }

    // ─── Load safety rails ───────────────────────────────────────────────────────

    /**
     * Moves a profile file that could not be loaded into a {@code broken} subfolder instead of leaving it
     * to be quietly ignored. The game keeps running without it.
     *
     * <p>A file that cannot even be moved is left where it is and logged; {@code null} is returned then.
     */
    private static Path quarantineProfileFile(Path profileFile, Exception cause) {
        // The file name is kept so that callers can report which file moved.
        String fileName = profileFile.getFileName().toString();
        try {
            // broken/ sits inside profiles/, and the non-recursive scan in load never reads it.
            Path brokenDir = getProfilesDir().resolve("broken");
            Files.createDirectories(brokenDir);
            // For example, "pvp.json" becomes "broken/pvp.<current millis>.json", so repeated
            // failures of one profile do not overwrite each other.
            String stem = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
            Path target = brokenDir.resolve(stem + "." + System.currentTimeMillis() + ".json");
            try {
                // Same pattern as writeJsonAtomically: atomic move first, then a plain replacing
                // move.
                Files.move(profileFile, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicEx) {
                Files.move(profileFile, target, StandardCopyOption.REPLACE_EXISTING);
            }
            KeyFlowMod.LOGGER.error("[OmniKey] Profile file '{}' could not be loaded; moved to {}", fileName, target, cause);
            return target;
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Profile file '{}' could not be loaded and could not be moved to the broken folder — leaving it in place, untouched", fileName, e);
            // null tells load not to list this file among the moved ones.
            return null;
        }
    }

    /** Moves a settings/config file that could not be read aside instead of overwriting it with defaults. */
    private static void backupCorruptFile(Path target, Exception cause) {
        try {
            // For example, settings.json becomes settings.json.corrupt_<current millis> in the
            // same folder.
            Path backup = target.resolveSibling(target.getFileName() + ".corrupt_" + System.currentTimeMillis());
            // Moved, not copied, so the settings file no longer exists when later saves write
            // fresh settings.
            Files.move(target, backup, StandardCopyOption.REPLACE_EXISTING);
            KeyFlowMod.LOGGER.error("[OmniKey] Settings file {} could not be read; moved to {}", target, backup, cause);
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Settings file {} could not be read and could not be moved aside", target, e);
        }
    }

    /** Says what was moved — in the log AND in the game — so a player knows where their profile went. */
    private static void announceQuarantinedProfiles(List<String> fileNames) {
        // The file names are joined into one line and used in both the log and the in-game notice.
        String joined = String.join(", ", fileNames);
        KeyFlowMod.LOGGER.warn("[OmniKey] {} profile file(s) could not be loaded and were moved to profiles/broken/: {}", fileNames.size(), joined);
        StartupNotices.add(Component
                .m_237113_("[OmniKey] Could not load " + fileNames.size() + " profile file(s): " + joined
                        + ". They were moved to config/omnikey/profiles/broken/ and were NOT deleted.")
                .m_130940_(ChatFormatting.RED));
    }

    // ─── Data classes ────────────────────────────────────────────────────────────

    /** Global settings file (settings.json). */
    public static class ConfigData {
        /**
         * Gson fills fields by name. Boxed types let load tell a missing field (null) from false
         * or 0, which is how the defaults in load are chosen.
         */
        public int          version           = 1;
        /**
         * Written from getBaseProfileId; load switches to it only if that profile exists.
         */
        public String       activeProfileId;
        public Boolean      hudEnabled;
        public Boolean      modKeysOnSwitch;
        public Boolean      pinnedKeys;
        public Float        pinnedX;
        public Float        pinnedY;
        public String       pinnedSize;
        public Float        pinnedOpacity;
        public Boolean      reduceMotion;
        public Boolean      blurBackground;
        public Boolean      smoothFont;
        /**
         * A stored 140 is raised to 200 on load.
         */
        public Integer      tapWindowMs;
        /**
         * A missing value loads as 60 ms.
         */
        public Integer      comboWindowMs;
        // Hold tiers — older saves may only hold holdShortMs
        public Integer      holdShortMs;
        public Integer      holdMediumMs;
        public Integer      holdLongMs;
        public Integer      holdVeryLongMs;
        /**
         * Read only when wheelTimeEffect is absent, and never written.
         */
        public Boolean      slowMoEnabled;      // legacy migration only
        /**
         * An enum name; an unknown name loads as SLOW_MOTION.
         */
        public String       wheelTimeEffect;
        public Float        wheelSlowMotionScale;
        /**
         * Null when the manager has no order, and then left out of the file.
         */
        public List<String> autoProfileOrder;
        /**
         * Written only while claims are pending; dropped from the files after a successful
         * migration.
         */
        public Map<String, String> claimedKeys; // Vanilla claim persistence
        /**
         * Never written by buildSettingsData; read only to migrate when no per-profile file
         * loaded.
         */
        public List<ProfileData> profiles;    // legacy only
    }

    public static class ProfileData {
        /**
         * Required: a file without an id is moved to broken/ on load.
         */
        public String       id;
        public String       displayName;
        public String       iconItem;
        /**
         * This field and triggerValue are read only when autoRule is absent, and converted by
         * AutoRule.fromLegacyTrigger.
         */
        public String       triggerType;
        public String       triggerValue;
        public AutoRuleData autoRule;
        /**
         * Always written by toProfileData, even when empty. If both lists are absent on load, the
         * rest of the profile's binding state is not restored.
         */
        public List<BindingData> bindings;
        /**
         * Only combo bindings; null when the profile has none.
         */
        public List<BindingData> combos;
        /** Per-key ownership modes, keyed by key code; {@code null} when there are none. */
        public Map<String, String> keyModes;
        /** Vanilla mapping names known to this profile. */
        public List<String> knownMappings;
        /** Vanilla mapping name → the value seen for it; {@code null} when there are none. */
        public Map<String, String> vanillaKeys;
        /** The mod mappings this profile put into the mods category; {@code null} when there is none. */
        public ModProfileData modProfile;

        /** Pinned bindings; {@code null} for profiles with none. */
        public List<PinData> pins;

        /** The captured armor set; {@code null} for profiles that never captured one. */
        public ArmorData armor;
    }

    /**
     * The captured armor set. An absent piece means the slot was empty when the set was saved. A set with no
     * pieces and no effect is never written (see {@link #toArmorData}).
     */
    public static class ArmorData {
        /**
         * An absent piece leaves its slot empty on load.
         */
        public PieceData head;
        public PieceData chest;
        public PieceData legs;
        public PieceData feet;
        /**
         * Read through ArmorEffect.byName.
         */
        public String effect;
    }

    /** One saved armor piece; {@code item} is validated when the data is loaded. */
    public static class PieceData {
        /**
         * Must be non-blank and at most 256 characters, or the piece is rejected on load.
         */
        public String item;
        /**
         * At most 64 entries with non-null ids of up to 256 characters and non-null values;
         * written in sorted key order, and null when empty.
         */
        public Map<String, Integer> enchantments;
        // The piece's name.
        public String name;
    }

    /** The mod mappings a profile put into the mods category — see {@link BindingRegistry.ModSetup}. */
    public static class ModProfileData {
        /**
         * Required on load; without it, the mod setup is not restored.
         */
        public String main;
        /**
         * Passed to ModSetup as stored, in list order.
         */
        public List<String> kept;
    }

    /** Persistence form of {@link AutoRule}. */
    public static class AutoRuleData {
        /**
         * "ANY" selects ANY; anything else, null included, loads as ALL.
         */
        public String combiner;
        /**
         * Without this list, the whole block is ignored and the legacy trigger is tried.
         */
        public List<ConditionData> conditions;
    }

    public static class ConditionData {
        /**
         * An AutoRule.Type name; an unknown name skips just this condition.
         */
        public String type;
        public String value;
        /**
         * Only the exact "EITHER" is read; any other value loads as MAIN.
         */
        public String hand; // only HELD_ITEM / HELD_ITEM_TAG — absent means MAIN
    }

    /** Persistence form of a pinned binding. */
    public static class PinData {
        /**
         * Ignored on load for COMBO pins, which use members.
         */
        public int keyCode;
        public int modifiers;
        /**
         * An InteractionType name; an unknown or missing one skips just this pin.
         */
        public String interactionType;
        /**
         * Required for COMBO pins, and null otherwise.
         */
        public List<Integer> members;
        /**
         * A pin without an action id is skipped on load.
         */
        public String actionId;
    }

    /** Persistence form of a {@link KeyBinding}. */
    public static class BindingData {

        /**
         * Primitive fields default to 0 when missing from the JSON, so a missing priority or
         * modifier loads as 0.
         */
        public int          keyCode;
        public int          modifiers;
        /**
         * Required: a missing or unknown name skips the binding.
         */
        public String       interactionType;
        public List<Integer> members; // combo only
        /**
         * Tried against the registry first, and its prefix also selects a fallback branch in
         * resolveAction.
         */
        public String       actionId;
        /**
         * One of "vanilla_key", "run_command", "toggle", "macro", "none" or "unknown", as written
         * by describeAction.
         */
        public String       actionKind;
        /**
         * The payload for the kind: the mapping name for vanilla keys and the command for
         * run_command.
         */
        public String       actionParam;
        public String       label;
        public int          priority;

        /** The binding's hold trigger; only set for bindings with an explicit trigger. */
        public String       holdTrigger;

        // Macro-only
        public String            macroName;
        /**
         * Each step is resolved recursively on load; a null list loads as a macro without steps.
         */
        public List<MacroStepData> macroSteps; // null for non-macros

        // Toggle-only
        public String      toggleName;
        /**
         * Null also for a toggle at the nesting cap; that side then loads as NullAction unless the
         * toggle's id is registered.
         */
        public BindingData toggleOnAction;  // null for non-toggles
        public BindingData toggleOffAction; // null for non-toggles
    }

    public static class MacroStepData {
        /**
         * Written for every step and read from the step even when a nested action form is present.
         */
        public long        delayMs;
        public String      actionId;    // flat ID for simple sub-actions
        public String      actionKind;  // kind from describeAction
        public String      actionParam; // payload
        /**
         * When present, it replaces the flat fields above as the step's action on load.
         */
        public BindingData action;      // non-null only for nested macros/toggles
    }
}
