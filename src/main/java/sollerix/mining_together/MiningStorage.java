/*
 * Server-wide static store of block progress, keyed by dimension and then by packed BlockPos, plus
 * the block each player is mining, held in two parallel maps by player UUID. startPlayer moves a
 * player's contribution off the previous block, getOrCreate makes entries on first damage, and
 * tick, run for each level every server tick, regenerates idle blocks, resends changed crack
 * stages and drops entries whose block is air or whose progress is back to zero. A dimension's
 * inner map is removed once empty, so get returns null for dimensions with nothing tracked.
 */
package sollerix.mining_together;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class MiningStorage {
	private static final Object2ObjectOpenHashMap<ResourceKey<Level>, Long2ObjectOpenHashMap<BlockProgress>> BLOCKS = new Object2ObjectOpenHashMap<>();
	private static final Object2ObjectOpenHashMap<UUID, ResourceKey<Level>> ACTIVE_DIMENSIONS = new Object2ObjectOpenHashMap<>();
	private static final Object2LongOpenHashMap<UUID> ACTIVE_POSITIONS = new Object2LongOpenHashMap<>();

	private MiningStorage() {
	}

	public static void startPlayer(Level level, BlockPos pos, UUID playerId) {
		ResourceKey<Level> previousDimension = ACTIVE_DIMENSIONS.get(playerId);
		// getLong returns 0 for an absent player, but the value is used only when a previous
		// dimension is recorded, and both maps are always written and removed together.
		long previousPos = ACTIVE_POSITIONS.getLong(playerId);
		long packedPos = pos.asLong();
		// Mining the same block again keeps the player's stored value there; switching block or
		// dimension stops the player on the old one so it can regenerate.
		if (previousDimension != null && (!previousDimension.equals(level.dimension()) || previousPos != packedPos)) {
			Long2ObjectOpenHashMap<BlockProgress> previousBlocks = BLOCKS.get(previousDimension);
			if (previousBlocks != null) {
				BlockProgress previousProgress = previousBlocks.get(previousPos);
				if (previousProgress != null) {
					previousProgress.stopPlayer(playerId, level.getGameTime());
				}
			}
		}
		ACTIVE_DIMENSIONS.put(playerId, level.dimension());
		ACTIVE_POSITIONS.put(playerId, packedPos);
	}

	public static BlockProgress get(Level level, BlockPos pos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());
		if (levelBlocks == null) {
			return null;
		}
		return levelBlocks.get(pos.asLong());
	}

	public static BlockProgress getOrCreate(Level level, BlockPos pos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.computeIfAbsent(level.dimension(), key -> new Long2ObjectOpenHashMap<>());
		long packedPos = pos.asLong();
		// The breaker id is fixed when the entry is made, so every crack update for this block
		// uses the same id.
		return levelBlocks.computeIfAbsent(packedPos, key ->
			new BlockProgress(createBreakerId(level.dimension(), packedPos), level.getGameTime())
		);
	}

	public static BlockProgress addPlayerProgress(Level level, BlockPos pos, UUID playerId, float vanillaProgress) {
		startPlayer(level, pos, playerId);
		BlockProgress progress = getOrCreate(level, pos);
		progress.addPlayerProgress(playerId, vanillaProgress, level.getGameTime());
		return progress;
	}

	public static BlockProgress addExplosionDamage(Level level, BlockPos pos, float amount) {
		BlockProgress progress = getOrCreate(level, pos);
		progress.addExplosionDamage(amount, level.getGameTime());
		return progress;
	}

	public static void stopPlayer(Level level, BlockPos pos, UUID playerId) {
		BlockProgress progress = get(level, pos);
		if (progress != null) {
			progress.stopPlayer(playerId, level.getGameTime());
		}
		ResourceKey<Level> activeDimension = ACTIVE_DIMENSIONS.get(playerId);
		// The active record is cleared only if it still points at this block, so a stop for an old
		// block does not erase a newer one.
		if (activeDimension != null && activeDimension.equals(level.dimension()) && ACTIVE_POSITIONS.getLong(playerId) == pos.asLong()) {
			ACTIVE_DIMENSIONS.remove(playerId);
			ACTIVE_POSITIONS.removeLong(playerId);
		}
	}

	public static boolean isComplete(Level level, BlockPos pos) {
		BlockProgress progress = get(level, pos);
		return progress != null && progress.isComplete();
	}

	public static void remove(Level level, BlockPos pos) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());
		if (levelBlocks == null) {
			return;
		}
		BlockProgress progress = levelBlocks.remove(pos.asLong());
		if (progress != null && level instanceof ServerLevel serverLevel) {
			// Stage -1 clears the crack animation on clients.
			serverLevel.destroyBlockProgress(progress.getBreakerId(), pos, -1);
		}
		if (levelBlocks.isEmpty()) {
			BLOCKS.remove(level.dimension());
		}
	}

	public static void clear(Level level) {
		// Drops the level's entries without sending crack clears.
		BLOCKS.remove(level.dimension());
	}

	public static void tick(ServerLevel level) {
		Long2ObjectOpenHashMap<BlockProgress> levelBlocks = BLOCKS.get(level.dimension());
		if (levelBlocks == null) {
			return;
		}

		long tick = level.getGameTime();
		ObjectIterator<Long2ObjectMap.Entry<BlockProgress>> iterator = levelBlocks.long2ObjectEntrySet().fastIterator();
		while (iterator.hasNext()) {
			Long2ObjectMap.Entry<BlockProgress> entry = iterator.next();
			BlockPos pos = BlockPos.of(entry.getLongKey());
			BlockProgress progress = entry.getValue();

			if (level.isEmptyBlock(pos)) {
				level.destroyBlockProgress(progress.getBreakerId(), pos, -1);
				iterator.remove();
				continue;
			}

			// Regeneration starts only after the delay has fully passed: delay 100 and a last
			// update at tick 1000 start it at tick 1101.
			if (!progress.hasActivePlayers() && tick - progress.getLastUpdatedTick() > progress.getRegenDelayTicks()) {
				progress.regenerate();
			}

			int stage = progress.getCrackStage();
			if (stage != progress.getLastCrackStage()) {
				level.destroyBlockProgress(progress.getBreakerId(), pos, stage);
				progress.setLastCrackStage(stage);
			}

			// Zero progress is dropped whether or not players are still on the block; their next
			// report recreates it through getOrCreate.
			if (stage == -1) {
				iterator.remove();
			}
		}

		if (levelBlocks.isEmpty()) {
			BLOCKS.remove(level.dimension());
		}
	}

	private static int createBreakerId(ResourceKey<Level> dimension, long packedPos) {
		// Setting the top bit makes every id negative.
		return 0x80000000 | (31 * dimension.identifier().hashCode() + Long.hashCode(packedPos));
	}
}
