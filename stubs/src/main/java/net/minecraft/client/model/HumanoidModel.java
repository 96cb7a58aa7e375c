// Stand-in for Minecraft's HumanoidModel: the target of the mod's HumanoidModelMixin, which the stand-in does not apply.
package net.minecraft.client.model;

public class HumanoidModel {
}
