package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's server level; crack overlays are printed as players would see them:
 * "crack X Y Z STAGE".
 */
public class ServerLevel extends Level {
	public ServerLevel(ResourceKey<Level> dimension) {
		super(dimension);
	}

	/**
	 * Prints where Minecraft sends the crack to nearby players.
	 */
	public void destroyBlockProgress(int breakerId, BlockPos pos, int stage) {
		System.out.println("crack " + pos + " " + stage);
	}
}
