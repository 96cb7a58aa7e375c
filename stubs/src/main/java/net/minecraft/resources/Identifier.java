// Stand-in for Minecraft's Identifier: a namespaced id such as "minecraft:diamond".
package net.minecraft.resources;

public final class Identifier {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in id " + namespace + ":" + path);
        return id;
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses "namespace:path" (or "path", meaning minecraft); throws on an invalid id. */
    public static Identifier parse(String id) {
        Identifier parsed = tryParse(id);
        if (parsed == null) throw new IllegalArgumentException("Not a valid identifier: " + id);
        return parsed;
    }

    /** Like {@link #parse}, but returns null for an invalid id. */
    public static Identifier tryParse(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        // An empty part before the colon, as in ":stone", makes this return null, whereas the game
        // falls back to the minecraft namespace.
        return colon < 0 ? tryBuild(DEFAULT_NAMESPACE, id) : tryBuild(id.substring(0, colon), id.substring(colon + 1));
    }

    private static Identifier tryBuild(String namespace, String path) {
        if (namespace.isEmpty() || path.isEmpty()) return null;
        for (char c : namespace.toCharArray()) if (!validChar(c)) return null;
        for (char c : path.toCharArray()) if (!validChar(c) && c != '/') return null;
        return new Identifier(namespace, path);
    }

    private static boolean validChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
