package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Minecraft's server: the levels it runs.
 */
public class MinecraftServer {
	protected final List<ServerLevel> levels = new ArrayList<>();

	public Iterable<ServerLevel> getAllLevels() {
		return levels;
	}
}
