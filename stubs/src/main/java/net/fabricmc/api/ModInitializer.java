// Stand-in for Fabric's ModInitializer: a mod's common entry point, named in fabric.mod.json.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
