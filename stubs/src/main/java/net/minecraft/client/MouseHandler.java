// Stand-in for Minecraft's MouseHandler: the target of the mod's mouse mixin; the stand-in's input goes to screens directly.
package net.minecraft.client;

public class MouseHandler {
}
