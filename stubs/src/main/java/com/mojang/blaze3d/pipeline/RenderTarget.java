// Stand-in for Blaze3D's RenderTarget: a frame buffer of a given size in pixels (no GPU memory here).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
