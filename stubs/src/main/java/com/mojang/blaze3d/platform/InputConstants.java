// Stand-in for Blaze3D's InputConstants: which keys are held down right now (the game asks the window; here the host sets it).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    /** Stand-in hook: the keyboard handler ({@code Minecraft.keyPressed/keyReleased}) records key state here. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            DOWN.add(key);
        } else {
            DOWN.remove(key);
        }
    }
}
