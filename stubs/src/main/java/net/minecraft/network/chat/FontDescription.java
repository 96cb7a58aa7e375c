// Stand-in for Minecraft's FontDescription: which font a piece of text is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font defined by a resource-pack font file. */
    record Resource(Identifier id) implements FontDescription {
    }
}
