// Stand-in for Fabric's LevelRenderContext: what a level-render hook gets; the mod's hook reads nothing from it.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderContext {
}
