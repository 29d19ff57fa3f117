/*
 * Turns a profile into a short text code and back, so profiles can be passed around as text.
 * Export serializes the profile data to JSON, compresses it with GZIP, Base64-encodes it in
 * URL-safe form and adds a prefix. Import runs in two stages: read/readPacked decode, size-check
 * and parse the code into a Preview with no side effects, and importProfile later commits that
 * preview under a newly generated id and a unique display name. The Preview's data object passes
 * from the first stage to the second and is changed in place by importProfile.
 */
package dev.keyflow.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.ActionRegistry;
import dev.keyflow.armor.ArmorEffect;
import dev.keyflow.armor.ArmorSet;
import dev.keyflow.armor.ArmorSlot;
import dev.keyflow.profile.AutoRule;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Profile sharing: exports a {@link Profile} to a short text code and imports
 * one back.
 *
 * <p>The code is {@code KF1:} followed by URL-safe Base64 of GZIP(JSON) of the
 * {@link ConfigSerializer.ProfileData} the config serializer uses.
 *
 * <p>An imported profile is always placed in a <em>fresh</em> {@code profile_}
 * id, so importing never overwrites an existing profile.
 */
public final class ProfileShare {

    private ProfileShare() {}

    /**
     * Export always adds this marker, and read() checks for it only after all whitespace has been
     * removed.
     */
    public static final String PREFIX = "KF1:";

    /** Largest code we accept, so a hostile clipboard can't make us inflate a huge blob. */
    static final int MAX_CODE_CHARS = 200_000;
    /** Cap on the decompressed JSON. */
    static final int MAX_JSON_BYTES = 512 * 1024;
    /** Depth beyond which macro nesting is rejected. */
    private static final int MAX_NESTING = 8;

    /**
     * A single default Gson is shared by export and import. Default Gson leaves out null fields,
     * so any field set to null before serializing is absent from the code.
     */
    private static final Gson GSON = new Gson();

    /** Thrown for anything wrong with a code, with a message fit to show the user. */
    public static final class ShareException extends Exception {
        public ShareException(String message) { super(message); }
    }

    /** What {@link #read} extracts for the import confirmation before anything is imported. */
    public record Preview(ConfigSerializer.ProfileData data, String name, int bindings,
                          List<String> commands, String rule, String armor) {}

    /* ---- Export ---- */

    /** Serializes {@code profile} as a {@code KF1:} share code. */
    public static String export(Profile profile) {
        // The Base64 text has no padding, and the URL decoder in read() accepts unpadded input, so
        // the two stay compatible.
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(pack(profile));
    }

    /** Binary form of {@code profile} — the raw GZIP(JSON) payload. */
    public static byte[] pack(Profile profile) {
        ConfigSerializer.ProfileData data = ConfigSerializer.toProfileData(profile);
        // Leaves vanillaKeys out of the shared payload; importProfile nulls it again, so a code
        // that carries it still never applies it.
        data.vanillaKeys = null;
        byte[] json = GSON.toJson(data).getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so toByteArray must run after the try block
        // or the blob would be truncated.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json);
        } catch (IOException e) {
            // Writing to an in-memory buffer should not fail, so the checked exception is wrapped
            // rather than declared.
            throw new IllegalStateException("gzip to memory failed", e);
        }
        return out.toByteArray();
    }

    /* ---- Import: parse + preview (no side effects) ---- */

    /** Parses a pasted code into a summary, or explains what is wrong with it. */
    public static Preview read(String code) throws ShareException {
        if (code == null) throw new ShareException("The clipboard is empty.");
        String c = code.replaceAll("\\s+", ""); // tolerate wrapped/indented copies
        if (c.isEmpty()) throw new ShareException("The clipboard is empty.");
        // The prefix is checked before the length, so a long non-code paste gets the "not a
        // profile code" message.
        if (!c.startsWith(PREFIX)) {
            throw new ShareException("That is not a OmniKey profile code (they start with " + PREFIX + ").");
        }
        // The length is measured after whitespace removal and includes the four prefix characters.
        if (c.length() > MAX_CODE_CHARS) throw new ShareException("That code is too long to be a profile.");

        byte[] packed;
        try {
            // The URL-safe decoder rejects characters outside its alphabet, such as '+' and '/',
            // with IllegalArgumentException, which becomes the "damaged" message.
            packed = Base64.getUrlDecoder().decode(c.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new ShareException("The code is damaged (it may have been cut off when copied).");
        }
        // From here on the text and binary import paths are the same.
        return readPacked(packed);
    }

    /** The binary counterpart of {@link #read} — any GZIP(JSON) blob. */
    public static Preview readPacked(byte[] packed) throws ShareException {
        // Empty input would fail in the GZIP header read anyway; this check gives it a clearer
        // message.
        if (packed == null || packed.length == 0) throw new ShareException("The profile is empty.");
        byte[] json;
        // A bad GZIP header, corrupt data or a stream that is cut off all throw IOException here,
        // so every one of them reports as a damaged code.
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            json = gz.readNBytes(MAX_JSON_BYTES + 1); // bounded: one byte past the cap proves overflow
        } catch (IOException e) {
            throw new ShareException("The code is damaged (it may have been cut off when copied).");
        }
        // The cap is 524288 bytes; readNBytes asks for 524289, so only a payload above the cap can
        // return that many.
        if (json.length > MAX_JSON_BYTES) throw new ShareException("That profile is too large to import.");

        ConfigSerializer.ProfileData data;
        try {
            // Normalise renamed key ids before parsing.
            String text = RenameMigration.renameKeyIds(new String(json, StandardCharsets.UTF_8));
            // Key ids are rewritten on the raw JSON text, before Gson maps it to ProfileData, so
            // older names resolve to current ones.
            data = GSON.fromJson(text, ConfigSerializer.ProfileData.class);
        } catch (JsonParseException e) {
            throw new ShareException("The code is damaged: " + e.getMessage());
        }
        // Gson returns null for empty or whitespace-only JSON, so a code that holds only
        // compressed blank text ends here.
        if (data == null) throw new ShareException("The code holds no profile.");

        // Every console command in the profile, surfaced so the user can see
        // what they are importing.
        Set<String> commands = new LinkedHashSet<>();
        // Counts every non-null entry of both the bindings and the combos lists; either list may
        // be absent.
        int bindings = 0;
        for (List<ConfigSerializer.BindingData> list
                : Arrays.asList(data.bindings, data.combos)) {
            if (list == null) continue;
            for (ConfigSerializer.BindingData bd : list) {
                if (bd == null) continue;
                bindings++;
                // Each top-level binding starts at depth 0; the shared set removes duplicate
                // commands while keeping first-seen order.
                collectCommands(bd, commands, 0);
            }
        }

        // A missing or blank name falls back to a default; otherwise surrounding whitespace is
        // trimmed.
        String name = data.displayName != null && !data.displayName.isBlank()
                ? data.displayName.trim() : "Imported profile";
        // A 60-character name keeps its first 48 characters.
        if (name.length() > 48) name = name.substring(0, 48);

        AutoRule rule = ConfigSerializer.toAutoRule(data);
        // With one condition only its description is shown; with more, the combiner's string form
        // is put in front, giving "<combiner> of: a; b".
        String ruleText = rule == null ? null
                : (rule.getConditions().size() == 1 ? "" : rule.getCombiner() + " of: ")
                + String.join("; ", rule.getConditions().stream()
                        .map(AutoRule.Condition::describe).toList());
        // The armor text lists the lowercased labels of the filled slots in enum order, followed
        // by the effect label unless the effect is NONE.
        ArmorSet armorSet = ConfigSerializer.toArmorSet(data.armor, "(share code)");
        String armorText = null;
        if (armorSet != null) {
            List<String> slots = new ArrayList<>();
            for (ArmorSlot slot : ArmorSlot.values()) {
                if (armorSet.get(slot) != null) slots.add(slot.label.toLowerCase(Locale.ROOT));
            }
            armorText = "Armor set: " + String.join(", ", slots)
                    + (armorSet.effect() == ArmorEffect.NONE ? "" : " · " + armorSet.effect().label);
        }
        // The command set is copied into a list for the record.
        return new Preview(data, name, bindings, new ArrayList<>(commands), ruleText, armorText);
    }

    /**
     * Walks a binding and everything nested in it, collecting the parameter of each
     * console-command action. It recurses through macro steps and both toggle actions, throwing
     * once nesting goes too deep.
     */
    private static void collectCommands(ConfigSerializer.BindingData bd, Set<String> out, int depth)
            throws ShareException {
        if (bd == null) return;
        // The top level is depth 0, so eight nested levels are accepted and an action reached at
        // depth 9 rejects the whole import.
        if (depth > MAX_NESTING) {
            throw new ShareException("That profile nests macros too deeply to import.");
        }
        // An action counts as a command either by its kind or by an id carrying the command
        // prefix.
        boolean isCommand = "run_command".equals(bd.actionKind)
                || (bd.actionId != null && bd.actionId.startsWith("keyflow:cmd:"));
        if (isCommand && bd.actionParam != null) out.add(bd.actionParam);
        if (bd.macroSteps != null) {
            for (ConfigSerializer.MacroStepData step : bd.macroSteps) {
                if (step == null) continue;
                boolean stepCommand = "run_command".equals(step.actionKind)
                        || (step.actionId != null && step.actionId.startsWith("keyflow:cmd:"));
                if (stepCommand && step.actionParam != null) out.add(step.actionParam);
                // A step's own fields are checked above; its nested action is then walked one
                // level deeper.
                collectCommands(step.action, out, depth + 1);
            }
        }
        // Both toggle branches are walked; a null one returns at once.
        collectCommands(bd.toggleOnAction, out, depth + 1);
        collectCommands(bd.toggleOffAction, out, depth + 1);
    }

    /* ---- Import: apply ---- */

    /**
     * Confirms an import: creates a fresh profile from the preview and
     * persists it. Never overwrites an existing profile.
     *
     * @return the imported profile
     */
    public static Profile importProfile(Preview preview, ProfileManager pm, ActionRegistry registry) {
        String id;
        do {
            // Takes the first 8 hex characters of a random UUID, for example "profile_3f9a1c07",
            // and draws again while the id is already in use.
            id = "profile_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        } while (pm.getProfile(id).isPresent());

        // This changes the preview's data object in place, so the same Preview should not be
        // imported twice expecting a fresh state.
        ConfigSerializer.ProfileData data = preview.data();
        data.id = id;
        // Names are made unique case-insensitively against every existing profile.
        data.displayName = uniqueName(preview.name(), pm);
        data.vanillaKeys = null;

        // The profile is created first so that applying the data has a live profile with this id
        // to fill.
        Profile profile = pm.createProfile(id, data.displayName);

        // Empties whatever bindings the new profile starts with before the shared data is applied.
        profile.getBindings().clear();
        ConfigSerializer.applySingleProfileToLive(data, pm, registry);
        // Saves only after the imported data has been applied.
        ConfigSerializer.save(pm);

        KeyFlowMod.LOGGER.info("[OmniKey] Imported profile '{}' ({}) with {} binding(s)",
                data.displayName, id, profile.getBindings().size());
        return profile;
    }

    /**
     * The suffix is always built from the original name: if "Survival" and "survival (2)" exist,
     * the result is "Survival (3)".
     */
    private static String uniqueName(String name, ProfileManager pm) {
        String candidate = name;
        for (int n = 2; nameTaken(candidate, pm); n++) {
            candidate = name + " (" + n + ")";
        }
        return candidate;
    }

    /**
     * Compares without regard to case, so "PVP" counts as taken when "pvp" exists.
     */
    private static boolean nameTaken(String name, ProfileManager pm) {
        for (Profile p : pm.getAllProfiles()) {
            if (p.getDisplayName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
