package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's level: its blocks by position and its game time. Every other position
 * is air.
 */
public class Level {
	private final ResourceKey<Level> dimension;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private long gameTime;

	public Level(ResourceKey<Level> dimension) {
		this.dimension = dimension;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public long getGameTime() {
		return gameTime;
	}

	public void tickTime() {
		gameTime++;
	}

	public boolean isEmptyBlock(BlockPos pos) {
		return !blocks.containsKey(pos);
	}

	public BlockState getBlockState(BlockPos pos) {
		// Air gives null here, unlike Minecraft, which returns an air state.
		return blocks.get(pos);
	}

	public void setBlock(BlockPos pos, BlockState state) {
		blocks.put(pos, state);
	}

	/**
	 * Turns the block into air by other means than breaking it.
	 */
	public void removeBlock(BlockPos pos) {
		blocks.remove(pos);
	}

	/**
	 * Breaks the block, printed as players would see it: "broken X Y Z".
	 */
	public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
		// dropBlock is ignored; Minecraft would drop items.
		if (blocks.remove(pos) == null) {
			return false;
		}
		System.out.println("broken " + pos);
		return true;
	}
}
