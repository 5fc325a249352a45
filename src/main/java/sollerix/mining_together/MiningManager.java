/*
 * Server-side entry points that route player mining and explosions into MiningStorage and push
 * crack animations with level.destroyBlockProgress. A player's break goes through startMining,
 * then recordMiningProgress on each update, then shouldBlockVanillaBreak to hold back the vanilla
 * break until shared progress reaches 1, and finally finishMining to drop the entry.
 * damageExplosion instead adds damage to surviving blocks around a blast and breaks those that
 * complete.
 */
package sollerix.mining_together;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class MiningManager {
	private MiningManager() {
	}

	public static void startMining(ServerLevel level, ServerPlayer player, BlockPos pos) {
		MiningStorage.startPlayer(level, pos, player.getUUID());
	}

	public static BlockProgress recordMiningProgress(ServerLevel level, ServerPlayer player, BlockPos pos, float vanillaProgress) {
		// An air position ends any tracking there and yields null instead of an entry.
		if (level.isEmptyBlock(pos)) {
			MiningStorage.remove(level, pos);
			return null;
		}
		BlockProgress progress = MiningStorage.addPlayerProgress(level, pos, player.getUUID(), vanillaProgress);
		// A complete block gets no crack update; remove sends stage -1 when finishMining drops it.
		if (!progress.isComplete()) {
			updateCracks(level, pos, progress);
		}
		return progress;
	}

	public static boolean shouldBlockVanillaBreak(ServerLevel level, BlockPos pos) {
		BlockProgress progress = MiningStorage.get(level, pos);
		return progress != null && !progress.isComplete();
	}

	public static boolean isComplete(ServerLevel level, BlockPos pos) {
		return MiningStorage.isComplete(level, pos);
	}

	public static void finishMining(ServerLevel level, BlockPos pos) {
		MiningStorage.remove(level, pos);
	}

	public static void stopMining(ServerLevel level, ServerPlayer player, BlockPos pos) {
		MiningStorage.stopPlayer(level, pos, player.getUUID());
	}

	public static void damageExplosion(
		ServerLevel level,
		double x,
		double y,
		double z,
		float radius,
		Collection<BlockPos> destroyedBlocks
	) {
		if (!MiningTogether.CONFIG.explosionDamageEnabled() || radius <= 0f || MiningTogether.CONFIG.explosionDamageMultiplier() <= 0f) {
			return;
		}

		float effectiveRadius = radius * MiningTogether.CONFIG.explosionRadiusMultiplier();
		// Blocks are scanned in a cube, with the sphere enforced by the distance check below;
		// radius 2.3 gives blockRadius 3, a 7 by 7 by 7 cube.
		int blockRadius = Math.max(1, (int) Math.ceil(effectiveRadius));
		BlockPos center = BlockPos.containing(x, y, z);
		Set<Long> destroyed = new HashSet<>();
		for (BlockPos destroyedBlock : destroyedBlocks) {
			destroyed.add(destroyedBlock.asLong());
		}

		for (BlockPos mutablePos : BlockPos.betweenClosed(
			center.offset(-blockRadius, -blockRadius, -blockRadius),
			center.offset(blockRadius, blockRadius, blockRadius)
		)) {
			BlockPos pos = mutablePos.immutable();
			// The blast already removes the listed blocks, so they get no progress entry.
			if (destroyed.contains(pos.asLong()) || level.isEmptyBlock(pos)) {
				continue;
			}
			BlockState state = level.getBlockState(pos);
			float hardness = state.getDestroySpeed(level, pos);
			// A negative destroy speed marks an unbreakable block.
			if (hardness < 0f) {
				continue;
			}

			double dx = pos.getX() + 0.5 - x;
			double dy = pos.getY() + 0.5 - y;
			double dz = pos.getZ() + 0.5 - z;
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (distance > effectiveRadius) {
				continue;
			}

			// With the default multiplier 6 and radius 4, a block centre 2 away with hardness 1.5
			// gets 6 * 0.25 * 0.667 = 1.0, cut to the 0.35 cap; hardness 50 at the same spot gets
			// 0.03. Hardness below 1 counts as 1.
			float distanceFactor = (float) (1.0 - distance / effectiveRadius);
			float hardnessFactor = 1f / Math.max(1f, hardness);
			float damage = MiningTogether.CONFIG.explosionDamageMultiplier() * distanceFactor * distanceFactor * hardnessFactor;
			damage = Math.min(damage, MiningTogether.CONFIG.explosionMaxDamagePerBlock());
			if (damage <= 0f) {
				continue;
			}

			BlockProgress progress = MiningStorage.addExplosionDamage(level, pos, damage);
			updateCracks(level, pos, progress);
			if (progress.isComplete()) {
				// True makes the block drop as if broken; the entry is then removed, which also
				// clears its cracks.
				level.destroyBlock(pos, true);
				MiningStorage.remove(level, pos);
			}
		}
	}

	public static void tickLevel(ServerLevel level) {
		MiningStorage.tick(level);
	}

	private static void updateCracks(ServerLevel level, BlockPos pos, BlockProgress progress) {
		int stage = progress.getCrackStage();
		level.destroyBlockProgress(progress.getBreakerId(), pos, stage);
		// Recording the stage keeps MiningStorage.tick from resending it.
		progress.setLastCrackStage(stage);
	}
}
