// Stand-in for Blaze3D's RenderPipeline: names a GPU pipeline; the stand-in draws nothing, so a name is all it holds.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
