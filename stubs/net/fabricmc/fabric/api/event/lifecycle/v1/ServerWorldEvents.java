package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Fabric API's server level events: only the unload of a level.
 */
public final class ServerWorldEvents {
	public static final Event<Unload> UNLOAD = new Event<>(listeners -> (server, level) -> listeners.forEach(listener -> listener.onWorldUnload(server, level)));

	@FunctionalInterface
	public interface Unload {
		void onWorldUnload(MinecraftServer server, ServerLevel level);
	}
}
