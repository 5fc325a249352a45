package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's server-side explosion, with a plain rule in place of its rays: a block
 * is destroyed when its hardness is 0 or more and below the radius less the distance from the
 * centre to the block's centre.
 */
public class ServerExplosion {
	private final ServerLevel level;
	private final Vec3 center;
	private final float radius;

	public ServerExplosion(ServerLevel level, Vec3 center, float radius) {
		this.level = level;
		this.center = center;
		this.radius = radius;
	}

	public void explode() {
		int blockRadius = (int) Math.ceil(radius);
		BlockPos centerPos = BlockPos.containing(center.x, center.y, center.z);
		List<BlockPos> blocks = new ArrayList<>();
		for (BlockPos pos : BlockPos.betweenClosed(centerPos.offset(-blockRadius, -blockRadius, -blockRadius), centerPos.offset(blockRadius, blockRadius, blockRadius))) {
			if (level.isEmptyBlock(pos)) {
				continue;
			}
			double dx = pos.getX() + 0.5 - center.x;
			double dy = pos.getY() + 0.5 - center.y;
			double dz = pos.getZ() + 0.5 - center.z;
			// Hardness stands where Minecraft uses blast resistance.
			float hardness = level.getBlockState(pos).getDestroySpeed(level, pos);
			if (hardness >= 0f && hardness < radius - Math.sqrt(dx * dx + dy * dy + dz * dz)) {
				blocks.add(pos);
			}
		}
		interactWithBlocks(blocks);
	}

	private void interactWithBlocks(List<BlockPos> blocks) {
		for (BlockPos pos : blocks) {
			level.destroyBlock(pos, true);
		}
	}
}
