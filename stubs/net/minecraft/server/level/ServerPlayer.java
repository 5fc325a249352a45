package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Minecraft's server player: a name, a UUID made from it and a game mode.
 */
public class ServerPlayer {
	public final ServerPlayerGameMode gameMode;
	private final String name;

	public ServerPlayer(String name, ServerLevel level) {
		this.name = name;
		this.gameMode = new ServerPlayerGameMode(this, level);
	}

	public String getName() {
		return name;
	}

	/**
	 * Minecraft takes the UUID from the player's game profile, not the name alone.
	 */
	public UUID getUUID() {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}
}
