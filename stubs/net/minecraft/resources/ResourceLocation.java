/*
 * Stand-in of Minecraft 1.20.1's ResourceLocation, for running the mod here without the game.
 */
package net.minecraft.resources;

/** A namespaced id such as {@code minecraft:diamond_sword}; the namespace defaults to "minecraft". */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    /** Parses "namespace:path" (or just "path" in the minecraft namespace); throws when invalid. */
    public ResourceLocation(String id) {
        this(split(id)[0], split(id)[1]);
    }

    /** An id from its two parts; throws when either has a character ids may not hold. */
    public ResourceLocation(String namespace, String path) {
        if (namespace == null || namespace.isEmpty()) namespace = "minecraft";
        if (!validNamespace(namespace)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (path == null || !validPath(path)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** tryParse: the id, or null when the text is not a valid id. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return id == null ? null : new ResourceLocation(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** isValidResourceLocation: whether the text parses as an id. */
    public static boolean m_135843_(String id) {
        return m_135820_(id) != null;
    }

    /** getNamespace. */
    public String m_135827_() {
        return namespace;
    }

    /** getPath. */
    public String m_135815_() {
        return path;
    }

    private static String[] split(String id) {
        if (id == null) throw new IllegalArgumentException("null id");
        int i = id.indexOf(':');
        return i >= 0 ? new String[] {id.substring(0, i), id.substring(i + 1)} : new String[] {"minecraft", id};
    }

    private static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-')) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/')) return false;
        }
        return true;
    }

    /** "namespace:path". */
    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    /** Equal when namespace and path are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    /** Hash of namespace and path. */
    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
