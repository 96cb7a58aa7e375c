// Stand-in for Minecraft's DamageType: a kind of damage with the tags it belongs to (the stand-in has no tag files).
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record DamageType(Set<TagKey<DamageType>> tags) {
}
