// Stand-in for Minecraft's ModelPart: one posable part of an entity model, with its rotation in radians.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;
}
