package net.fabricmc.api;

/**
 * Stand-in for Fabric's main entrypoint, called by the loader stand-in.
 */
public interface ModInitializer {
	void onInitialize();
}
