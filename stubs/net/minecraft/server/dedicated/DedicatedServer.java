/*
 * Each stdin line is split on whitespace into a command. A bad word or number prints the usage
 * line, and reading goes on. A tick advances level time first, then each player's block breaking
 * in the order players first appeared, then the end-tick listeners.
 */
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's dedicated server, as a console: one level, the overworld, and one
 * command a line on standard input. What players would see is printed by the stand-ins.
 */
public class DedicatedServer extends MinecraftServer {
	private static final String USAGE = "usage: block X Y Z HARDNESS | air X Y Z | start|stop|abort NAME X Y Z | explode X Y Z RADIUS | tick N | quit";

	private final ServerLevel overworld = new ServerLevel(new ResourceKey<>("minecraft:overworld"));
	private final Map<String, ServerPlayer> players = new LinkedHashMap<>();

	public DedicatedServer() {
		levels.add(overworld);
	}

	/**
	 * Runs until "quit" or the end of input, then unloads every level as a server does when it
	 * shuts down.
	 */
	public void run() throws IOException {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
			try {
				execute(line.trim().split("\\s+"));
			} catch (RuntimeException exception) {
				System.out.println(USAGE);
			}
		}
		for (ServerLevel level : getAllLevels()) {
			ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, level);
		}
	}

	private void execute(String[] words) {
		switch (words[0]) {
			case "block" -> overworld.setBlock(pos(words, 1), new BlockState(Float.parseFloat(words[4])));
			case "air" -> overworld.removeBlock(pos(words, 1));
			case "start", "stop", "abort" -> players.computeIfAbsent(words[1], name -> new ServerPlayer(name, overworld)).gameMode.handleBlockBreakAction(
				pos(words, 2),
				ServerboundPlayerActionPacket.Action.valueOf(words[0].toUpperCase() + "_DESTROY_BLOCK"),
				Direction.UP,
				384,
				0
			);
			case "explode" -> new ServerExplosion(
				overworld,
				new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3])),
				Float.parseFloat(words[4])
			).explode();
			case "tick" -> {
				for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
					tick();
				}
			}
			default -> throw new IllegalArgumentException(words[0]);
		}
	}

	private void tick() {
		overworld.tickTime();
		for (ServerPlayer player : players.values()) {
			player.gameMode.tick();
		}
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	private static BlockPos pos(String[] words, int start) {
		return new BlockPos(Integer.parseInt(words[start]), Integer.parseInt(words[start + 1]), Integer.parseInt(words[start + 2]));
	}
}
