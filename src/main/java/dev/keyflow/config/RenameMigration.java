package dev.keyflow.config;

import dev.keyflow.KeyFlowMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The KeyFlow -&gt; OmniKey rename, for anyone upgrading from KeyFlow.
 *
 * <p>Settings live under {@code config/keyflow/} and {@code config/keyflow.json}, and profiles
 * refer to key bindings by {@code key.keyflow.*} names. This carries them over to
 * {@code config/omnikey/} and {@code key.omnikey.*}.</p>
 *
 * <p>The old files are COPIED, not moved, so they are never lost; the user can delete the old
 * folder once they are happy with OmniKey.</p>
 */
public final class RenameMigration {

    private RenameMigration() {}

    /** The previous id (config/keyflow, config/keyflow.json). */
    static final String OLD_ID = "keyflow";
    /** The current id (config/omnikey, config/omnikey.json). */
    static final String NEW_ID = "omnikey";

    /**
     * Written into the new directory once migration has happened, so every later launch can tell
     * "already migrated". Its text also tells the player where the settings came from and that the
     * old files are safe to delete.
     */
    public static final String MARKER = "migrated-from-keyflow.txt";

    private static final String OLD_KEY_PREFIX = "key.keyflow.";
    private static final String NEW_KEY_PREFIX = "key.omnikey.";

    public enum Result {
        /** There was nothing to carry over -- a fresh install. */
        NOTHING_TO_MIGRATE,
        /** Already done (the marker is there) or OmniKey already has settings -- never copy twice. */
        ALREADY_DONE,
        /** Settings were copied from KeyFlow into OmniKey. */
        MIGRATED
    }

    // ------------------------------------------------------------------------------------------
    // Key-binding identities
    // ------------------------------------------------------------------------------------------

    /**
     * Replace every old {@code key.keyflow.} key-binding name prefix with {@code key.omnikey.}.
     */
    public static String renameKeyIds(String json) {
        return json.replace(OLD_KEY_PREFIX, NEW_KEY_PREFIX);
    }

    // ------------------------------------------------------------------------------------------
    // Directories
    // ------------------------------------------------------------------------------------------

    /**
     * Copy {@code config/keyflow/} (and its root json) into {@code config/omnikey/}.
     * Safe to call every launch: it does nothing once the marker exists or OmniKey has settings.
     *
     * @throws IOException if the copy cannot be completed -- the old files are still there to
     *                     retry from.
     */
    public static Result migrate(Path configDir) throws IOException {
        Path oldDir = configDir.resolve(OLD_ID);
        Path newDir = configDir.resolve(NEW_ID);
        Path oldLegacy = configDir.resolve(OLD_ID + ".json");
        Path newLegacy = configDir.resolve(NEW_ID + ".json");

        if (Files.exists(newDir.resolve(MARKER)) || hasSettings(newDir)) {
            // A previous migration, or an OmniKey install that already has its own settings.
            // Overwriting OmniKey's own data with a stale config/keyflow would be wrong.
            return Result.ALREADY_DONE;
        }

        boolean haveDir = Files.isDirectory(oldDir);
        boolean haveLegacy = Files.isRegularFile(oldLegacy);
        if (!haveDir && !haveLegacy) {
            return Result.NOTHING_TO_MIGRATE;
        }

        // The root json is written via a temp file and an atomic move, so that an interruption
        // can never leave a half-written config/omnikey.json in place.
        if (haveLegacy && !Files.exists(newLegacy)) {
            Path tmp = configDir.resolve(NEW_ID + ".json.migrating");
            copyFile(oldLegacy, tmp);
            Files.move(tmp, newLegacy, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }

        // Build the new directory under a temporary name and give it its real one only when it is
        // complete. The marker is written into it so it can only arrive with the files it describes.
        Path tmpDir = configDir.resolve(NEW_ID + ".migrating");
        deleteTree(tmpDir);
        Files.createDirectories(tmpDir);
        if (haveDir) {
            try (Stream<Path> walk = Files.walk(oldDir)) {
                for (Path src : (Iterable<Path>) walk::iterator) {
                    Path dst = tmpDir.resolve(oldDir.relativize(src).toString());
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(dst);
                    } else {
                        copyFile(src, dst);
                    }
                }
            }
        }
        Files.writeString(tmpDir.resolve(MARKER),
                "OmniKey (formerly KeyFlow) copied its settings from config/" + OLD_ID + " on "
                + LocalDate.now() + ".\n"
                + "Nothing in config/" + OLD_ID + " was changed or deleted. Once you are happy with OmniKey\n"
                + "you can delete config/" + OLD_ID + " and config/" + OLD_ID + ".json yourself.\n"
                + "While this file exists, OmniKey will not copy them again.\n",
                StandardCharsets.UTF_8);

        // If the new directory already has content, merge the copy into it without overwriting
        // anything there; if it exists but is empty, remove it so the copy can be moved into place.
        if (Files.isDirectory(newDir)) {
            try (Stream<Path> s = Files.list(newDir)) {
                if (s.findAny().isPresent()) {
                    mergeInto(tmpDir, newDir);
                    deleteTree(tmpDir);
                    return Result.MIGRATED;
                }
            }
            Files.delete(newDir);
        }
        Files.move(tmpDir, newDir, StandardCopyOption.ATOMIC_MOVE);
        return Result.MIGRATED;
    }

    /**
     * Run {@link #migrate} and make the outcome visible in the log. Never throws: a failed copy
     * leaves the old folder untouched.
     *
     * @return whether a copy was made this call
     */
    public static boolean migrateAndLog(Path configDir) {
        try {
            Result r = migrate(configDir);
            if (r == Result.MIGRATED) {
                KeyFlowMod.LOGGER.info("[OmniKey] Carried over KeyFlow settings from config/{} to config/{} (old files kept)",
                        OLD_ID, NEW_ID);
            }
            return r == Result.MIGRATED;
        } catch (IOException | RuntimeException e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not carry over KeyFlow settings from config/{}; "
                    + "they are untouched and the copy will be retried next launch", OLD_ID, e);
            return false;
        }
    }

    /**
     * The chosen keys of old {@code key.keyflow.*} bindings in {@code options.txt}, renamed to
     * their {@code key.omnikey.*} names.
     *
     * <p>A binding whose new name already has a line of its own is skipped: that value is newer
     * than anything carried over.</p>
     *
     * @return new binding name -&gt; value from the old line; empty if there is nothing to carry over
     */
    public static Map<String, String> oldKeyBindings(List<String> optionsLines) {
        Map<String, String> old = new LinkedHashMap<>();
        // Collect which OmniKey bindings already exist before deciding anything.
        List<String> present = new ArrayList<>();
        for (String line : optionsLines) {
            if (line.startsWith("key_" + NEW_KEY_PREFIX)) {
                int c = line.indexOf(':');
                if (c > 0) present.add(line.substring("key_".length(), c));
            }
        }

        for (String line : optionsLines) {
            if (!line.startsWith("key_" + OLD_KEY_PREFIX)) continue;
            int c = line.indexOf(':');
            if (c <= 0) continue;

            String newName = renameKeyIds(line.substring("key_".length(), c));

            if (!present.contains(newName)) {
                old.put(newName, line.substring(c + 1).trim());
            }
        }
        return old;
    }

    // ------------------------------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------------------------------

    /** True once an OmniKey install has real settings, whether or not it carries the marker. */
    private static boolean hasSettings(Path newDir) throws IOException {
        if (Files.exists(newDir.resolve("settings.json"))) return true;
        Path profiles = newDir.resolve("profiles");
        if (!Files.isDirectory(profiles)) return false;
        try (Stream<Path> s = Files.list(profiles)) {
            return s.anyMatch(p -> p.toString().endsWith(".json"));
        }
    }

    private static void copyFile(Path src, Path dst) throws IOException {
        Files.createDirectories(dst.getParent());
        if (src.getFileName().toString().endsWith(".json")) {
            // JSON files may refer to key bindings by name: rewrite the old names on the way.
            String json = Files.readString(src, StandardCharsets.UTF_8);
            Files.writeString(dst, renameKeyIds(json), StandardCharsets.UTF_8);
        } else {
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Copy every file of {@code from} into {@code to} that does not already exist there. */
    private static void mergeInto(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path src : (Iterable<Path>) walk::iterator) {
                Path dst = to.resolve(from.relativize(src).toString());
                if (Files.isDirectory(src)) {
                    Files.createDirectories(dst);
                } else if (!Files.exists(dst)) {
                    Files.copy(src, dst);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
