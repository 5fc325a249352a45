/*
 * Unit tests of BlockProgress on its own, driven with random player ids and explicit tick numbers
 * and read back through its progress and crack stage, plus the clamping config accessors. Any test
 * that changes the static MiningTogether.CONFIG restores the old value in a finally block, because
 * every test in the JVM shares that config.
 */
package sollerix.mining_together;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class BlockProgressTest {
	private static final UUID ALICE = UUID.randomUUID();
	private static final UUID BOB = UUID.randomUUID();

	@Test
	void onlyAPlayersIncreaseCounts() {
		// A drop from 0.5 to 0.1 adds nothing but becomes the new base, so the rise to 0.3 adds
		// 0.2 and the total is 0.7.
		BlockProgress progress = new BlockProgress(0, 0);
		progress.addPlayerProgress(ALICE, 0.5f, 1);
		progress.addPlayerProgress(ALICE, 0.1f, 2);
		assertEquals(0.5f, progress.getProgress(), 1e-6);
		progress.addPlayerProgress(ALICE, 0.3f, 3);
		assertEquals(0.7f, progress.getProgress(), 1e-6);
	}

	@Test
	void thePrimarySlotIsKeptWhileOthersMine() {
		float multiplier = MiningTogether.CONFIG.otherPlayerContributionMultiplier;
		MiningTogether.CONFIG.otherPlayerContributionMultiplier = 0.5f;
		try {
			BlockProgress progress = new BlockProgress(0, 0);
			progress.addPlayerProgress(ALICE, 0.2f, 1);
			progress.addPlayerProgress(BOB, 0.2f, 1);
			progress.stopPlayer(ALICE, 2);
			progress.addPlayerProgress(BOB, 0.4f, 3);
			// Alice's 0.2 counts in full and Bob's 0.2 adds 0.1. After Alice stops, Bob's rise
			// from 0.2 to 0.4 still adds only half, or 0.1, because the primary slot stays hers.
			assertEquals(0.2f + 0.1f + 0.1f, progress.getProgress(), 1e-6);
			// Once the last player stops, whoever it is, the next lone miner is primary.
			progress.stopPlayer(BOB, 4);
			progress.addPlayerProgress(BOB, 0.2f, 5);
			// Bob's 0.2 counts from a fresh start rather than as a drop from 0.4, and in full, so
			// the total is 0.4 + 0.2.
			assertEquals(0.6f, progress.getProgress(), 1e-6);
		} finally {
			MiningTogether.CONFIG.otherPlayerContributionMultiplier = multiplier;
		}
	}

	@Test
	void regenerationWaitsForEveryPlayerAndAZeroRateTurnsItOff() {
		BlockProgress progress = new BlockProgress(0, 0);
		progress.addPlayerProgress(ALICE, 0.5f, 1);
		progress.regenerate();
		assertEquals(0.5f, progress.getProgress(), 1e-6);
		progress.stopPlayer(ALICE, 2);
		// A single call right after the stop already removes one tick's worth, so the hold delay
		// is left to the caller.
		progress.regenerate();
		assertEquals(0.5f - MiningTogether.CONFIG.miningRegenPerTick(), progress.getProgress(), 1e-6);

		float rate = MiningTogether.CONFIG.miningRegenPercentPerSecond;
		MiningTogether.CONFIG.miningRegenPercentPerSecond = 0f;
		try {
			BlockProgress unhealing = new BlockProgress(0, 0);
			unhealing.addPlayerProgress(ALICE, 0.5f, 1);
			unhealing.stopPlayer(ALICE, 2);
			unhealing.regenerate();
			assertEquals(0.5f, unhealing.getProgress(), 1e-6);
		} finally {
			MiningTogether.CONFIG.miningRegenPercentPerSecond = rate;
		}
	}

	@Test
	void crackStagesRunFromNoneToNine() {
		BlockProgress progress = new BlockProgress(0, 0);
		assertEquals(-1, progress.getCrackStage());
		// 0.35 gives stage 3, and damage past a full block still gives 9.
		progress.addExplosionDamage(0.35f, 1);
		assertEquals(3, progress.getCrackStage());
		progress.addExplosionDamage(1f, 2);
		assertEquals(9, progress.getCrackStage());
	}

	@Test
	void configAccessorsClampTheRawFields() {
		// The raw fields are public and may hold anything. The accessors bring negatives to zero,
		// keep the radius multiplier at 0.1 or more and keep the damage cap at 1 or less.
		MiningTogether.Config config = new MiningTogether.Config();
		config.otherPlayerContributionMultiplier = -1f;
		config.miningProgressHoldSeconds = -5f;
		config.miningRegenPercentPerSecond = -10f;
		config.explosionRadiusMultiplier = 0f;
		config.explosionMaxDamagePerBlock = 2f;
		assertEquals(0f, config.otherPlayerContributionMultiplier());
		assertEquals(0, config.miningRegenDelayTicks());
		assertEquals(0f, config.miningRegenPerTick());
		assertEquals(0.1f, config.explosionRadiusMultiplier());
		assertEquals(1f, config.explosionMaxDamagePerBlock());
		config.explosionMaxDamagePerBlock = -1f;
		assertEquals(0f, config.explosionMaxDamagePerBlock());
	}
}
