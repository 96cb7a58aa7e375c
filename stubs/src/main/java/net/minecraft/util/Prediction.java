// Stand-in for Minecraft's Prediction: whether an inventory change is also predicted on the client.
package net.minecraft.util;

public enum Prediction {
    /** Only the server makes the change; the client learns it through the usual sync. */
    SERVER_ONLY
}
