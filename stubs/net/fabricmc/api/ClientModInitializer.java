package net.fabricmc.api;

/**
 * Stand-in for Fabric's client entrypoint, called by the loader stand-in with --client.
 */
public interface ClientModInitializer {
	void onInitializeClient();
}
