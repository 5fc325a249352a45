/*
 * Tests of MiningStorage's per-level store and MiningManager's explosion damage, run against
 * in-memory levels built by the level helper. Time moves by tickTime followed by
 * MiningStorage.tick, the same order the console server uses. Each test has its own level name and
 * positions, and any change to the static config is undone in a finally block.
 */
package sollerix.mining_together;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class MiningStorageTest {
	private static final UUID ALICE = UUID.randomUUID();

	private static ServerLevel level(String name, float hardness, BlockPos... blocks) {
		ServerLevel level = new ServerLevel(new ResourceKey<>("test:" + name));
		for (BlockPos pos : blocks) {
			level.setBlock(pos, new BlockState(hardness));
		}
		return level;
	}

	private static float damage(ServerLevel level, BlockPos pos) {
		BlockProgress progress = MiningStorage.get(level, pos);
		// A position with no stored entry counts as zero damage.
		return progress == null ? 0f : progress.getProgress();
	}

	@Test
	void regenerationStartsOnlyAfterTheHoldTime() {
		BlockPos pos = new BlockPos(0, 64, 0);
		ServerLevel level = level("hold", 1f, pos);
		BlockProgress progress = MiningStorage.addPlayerProgress(level, pos, ALICE, 0.5f);
		MiningStorage.stopPlayer(level, pos, ALICE);
		// For the whole delay after the stop, the progress holds at 0.5. The first drop comes on
		// the tick after, for example tick 21 for a delay of 20.
		for (int tick = 0; tick < MiningTogether.CONFIG.miningRegenDelayTicks(); tick++) {
			level.tickTime();
			MiningStorage.tick(level);
		}
		assertEquals(0.5f, progress.getProgress(), 1e-6);
		level.tickTime();
		MiningStorage.tick(level);
		assertEquals(0.5f - MiningTogether.CONFIG.miningRegenPerTick(), progress.getProgress(), 1e-6);
	}

	@Test
	void aLateStopForAnOldBlockLeavesTheCurrentTarget() {
		BlockPos old = new BlockPos(0, 64, 0);
		BlockPos current = new BlockPos(1, 64, 0);
		BlockPos next = new BlockPos(2, 64, 0);
		ServerLevel level = level("late", 1f, old, current, next);
		MiningStorage.addPlayerProgress(level, old, ALICE, 0.1f);
		BlockProgress progress = MiningStorage.addPlayerProgress(level, current, ALICE, 0.1f);
		// Alice's target is now current, so this stop for old must be ignored rather than clear
		// her record of current.
		MiningStorage.stopPlayer(level, old, ALICE);
		// Moving on must still end the contribution to the current block.
		MiningStorage.addPlayerProgress(level, next, ALICE, 0.1f);
		assertFalse(progress.hasActivePlayers());
	}

	@Test
	void unbreakableAndDestroyedBlocksGetNothing() {
		BlockPos destroyed = new BlockPos(1, 64, 0);
		ServerLevel level = level("skip", 1f, destroyed);
		// Hardness -1 makes the block at x -1 unbreakable, and the block at x 1 is passed in as
		// already destroyed. Neither may get an entry.
		level.setBlock(new BlockPos(-1, 64, 0), new BlockState(-1f));
		MiningManager.damageExplosion(level, 0.5, 64.5, 0.5, 4f, List.of(destroyed));
		assertNull(MiningStorage.get(level, destroyed));
		assertNull(MiningStorage.get(level, new BlockPos(-1, 64, 0)));
	}

	@Test
	void damageFallsOffWithDistanceAndHardnessUpToTheCap() {
		BlockPos near = new BlockPos(1, 64, 0);
		BlockPos far = new BlockPos(3, 64, 0);
		ServerLevel soft = level("soft", 1f, near);
		ServerLevel hard = level("hard", 16f, near, far);
		MiningManager.damageExplosion(soft, 0.5, 64.5, 0.5, 4f, List.of());
		MiningManager.damageExplosion(hard, 0.5, 64.5, 0.5, 4f, List.of());
		// The expected damage is 6 × (1 − d / 4)² / hardness, where d is the distance from (0.5,
		// 64.5, 0.5) to the block's centre. The near block is 1 away, giving 6 × 0.5625 / 16 ≈
		// 0.211. The far block is 3 away, giving 6 × 0.0625 / 16 ≈ 0.023. The soft near block's
		// 3.375 is cut to the cap.
		assertEquals(MiningTogether.CONFIG.explosionMaxDamagePerBlock(), damage(soft, near), 1e-6);
		assertEquals(6f * 0.75f * 0.75f / 16f, damage(hard, near), 1e-6);
		assertEquals(6f * 0.25f * 0.25f / 16f, damage(hard, far), 1e-6);
	}

	@Test
	void disabledExplosionDamageDoesNothing() {
		BlockPos pos = new BlockPos(1, 64, 0);
		ServerLevel level = level("disabled", 1f, pos);
		MiningTogether.CONFIG.explosionDamageEnabled = false;
		try {
			MiningManager.damageExplosion(level, 0.5, 64.5, 0.5, 4f, List.of());
		} finally {
			// The flag is restored in finally, before the assertion, so a failure cannot leave
			// explosion damage off for later tests.
			MiningTogether.CONFIG.explosionDamageEnabled = true;
		}
		assertNull(MiningStorage.get(level, pos));
	}

	@Test
	void anExplosionAfterMiningSwitchesToTheExplosionHoldTime() {
		BlockPos pos = new BlockPos(1, 64, 0);
		ServerLevel level = level("switch", 1f, pos);
		BlockProgress progress = MiningStorage.addPlayerProgress(level, pos, ALICE, 0.1f);
		// Progress first made by mining carries the mining hold time, and explosion damage on the
		// same entry switches it to the explosion one.
		assertEquals(MiningTogether.CONFIG.miningRegenDelayTicks(), progress.getRegenDelayTicks());
		MiningManager.damageExplosion(level, 0.5, 64.5, 0.5, 4f, List.of());
		assertEquals(MiningTogether.CONFIG.explosionRegenDelayTicks(), progress.getRegenDelayTicks());
	}

	@Test
	void unloadingALevelDropsOnlyItsProgress() {
		// onInitialize registers the mod's listeners, so the UNLOAD fired below reaches the mod.
		new MiningTogether().onInitialize();
		BlockPos pos = new BlockPos(0, 64, 0);
		ServerLevel closed = level("closed", 1f, pos);
		ServerLevel open = level("open", 1f, pos);
		MiningStorage.addExplosionDamage(closed, pos, 0.2f);
		MiningStorage.addExplosionDamage(open, pos, 0.2f);
		// Both levels hold an entry at the same position, so only the level tells the two entries
		// apart.
		ServerWorldEvents.UNLOAD.invoker().onWorldUnload(new MinecraftServer(), closed);
		assertNull(MiningStorage.get(closed, pos));
		assertNotNull(MiningStorage.get(open, pos));
	}
}
