package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's block state: a block is only its hardness, -1 for unbreakable.
 */
public final class BlockState {
	private final float hardness;

	public BlockState(float hardness) {
		this.hardness = hardness;
	}

	public float getDestroySpeed(Level level, BlockPos pos) {
		return hardness;
	}
}
