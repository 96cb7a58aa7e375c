// Stand-in for Fabric's ClientModInitializer: the mod's client entry point, called once when the client starts.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
