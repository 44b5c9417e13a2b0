// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: a namespaced id, "namespace:path".
package net.minecraft.resources;

public final class ResourceLocation {
    private static final String NAMESPACE_CHARACTERS = "[a-z0-9_.-]*";
    private static final String PATH_CHARACTERS = "[a-z0-9/._-]*";
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!valid(namespace, NAMESPACE_CHARACTERS) || !valid(path, PATH_CHARACTERS)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "namespace:path" (no colon means "minecraft"); null when the text is not a valid id. */
    public static ResourceLocation m_135820_(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return valid(namespace, NAMESPACE_CHARACTERS) && valid(path, PATH_CHARACTERS) ? new ResourceLocation(namespace, path) : null;
    }

    private static boolean valid(String text, String pattern) {
        // Empty text fails here, for namespace and path alike; Minecraft's character checks accept
        // an empty string, and its parsing turns an empty namespace into minecraft.
        return text != null && !text.isEmpty() && text.matches(pattern);
    }

    public String m_135827_() {
        return this.namespace;
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && this.namespace.equals(location.namespace) && this.path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }
}
