/*
 * Holds one block's shared break progress as a fraction from 0 to 1, fed by players' vanilla
 * progress and by explosion damage. Each player's last reported value is kept so only its increase
 * counts, and the first player in is primary and counts at full weight. Every damage step also
 * sets the regeneration delay and rate, which MiningStorage.tick reads before calling regenerate.
 */
package sollerix.mining_together;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BlockProgress {
	private final int breakerId;
	private final Map<UUID, Float> activePlayers = new HashMap<>();
	private UUID primaryPlayerId;
	private float progress;
	private long lastUpdatedTick;
	private int regenDelayTicks;
	private float regenPerTick;
	/**
	 * Crack stage last sent to clients, starting at -1, the same value getCrackStage gives for
	 * zero progress.
	 */
	private int lastCrackStage = -1;

	public BlockProgress(int breakerId, long tick) {
		this.breakerId = breakerId;
		this.lastUpdatedTick = tick;
		this.regenDelayTicks = MiningTogether.CONFIG.miningRegenDelayTicks();
		this.regenPerTick = MiningTogether.CONFIG.miningRegenPerTick();
	}

	public int getBreakerId() {
		return breakerId;
	}

	public float getProgress() {
		return progress;
	}

	public long getLastUpdatedTick() {
		return lastUpdatedTick;
	}

	public int getRegenDelayTicks() {
		return regenDelayTicks;
	}

	public boolean hasActivePlayers() {
		return !activePlayers.isEmpty();
	}

	public void addPlayerProgress(UUID playerId, float vanillaProgress, long tick) {
		if (primaryPlayerId == null) {
			primaryPlayerId = playerId;
		}

		// Only the rise since this player's previous report counts: 0.3 then 0.5 adds 0.2. A lower
		// value, such as a restarted swing, adds nothing but is stored, so the next rise counts
		// from there.
		float previous = activePlayers.getOrDefault(playerId, 0f);
		float clamped = clamp(vanillaProgress);
		if (clamped > previous) {
			float amount = clamped - previous;
			if (!playerId.equals(primaryPlayerId)) {
				amount *= MiningTogether.CONFIG.otherPlayerContributionMultiplier();
			}
			addDamage(
				amount,
				tick,
				MiningTogether.CONFIG.miningRegenDelayTicks(),
				MiningTogether.CONFIG.miningRegenPerTick()
			);
		}
		activePlayers.put(playerId, clamped);
	}

	public void addExplosionDamage(float amount, long tick) {
		addDamage(
			amount,
			tick,
			MiningTogether.CONFIG.explosionRegenDelayTicks(),
			MiningTogether.CONFIG.explosionRegenPerTick()
		);
	}

	/**
	 * The primary slot is kept while any other player is still mining, so a newcomer does not take
	 * it over mid-break; it is freed once the last player stops, whoever that is.
	 */
	public void stopPlayer(UUID playerId, long tick) {
		if (activePlayers.remove(playerId) != null) {
			lastUpdatedTick = tick;
		}
		if (activePlayers.isEmpty()) {
			primaryPlayerId = null;
		}
	}

	public void regenerate() {
		if (regenPerTick <= 0f || hasActivePlayers()) {
			return;
		}
		// At the default 10% per second the step is 0.005, so 0.3 decays to 0 in 60 ticks.
		progress = clamp(progress - regenPerTick);
	}

	public int getCrackStage() {
		if (progress <= 0f) {
			return -1;
		}
		// 0.25 gives stage 2; 1.0 would give 10 and is capped at 9, the last vanilla crack stage.
		return Math.min(9, (int) (progress * 10f));
	}

	public int getLastCrackStage() {
		return lastCrackStage;
	}

	public void setLastCrackStage(int lastCrackStage) {
		this.lastCrackStage = lastCrackStage;
	}

	public boolean isComplete() {
		return progress >= 1f;
	}

	private void addDamage(float amount, long tick, int regenDelayTicks, float regenPerTick) {
		// Ignored amounts leave the tick and regeneration settings unchanged; otherwise the latest
		// source's delay and rate replace the previous ones.
		if (amount <= 0f) {
			return;
		}
		progress = clamp(progress + amount);
		lastUpdatedTick = tick;
		this.regenDelayTicks = regenDelayTicks;
		this.regenPerTick = regenPerTick;
	}

	private static float clamp(float value) {
		if (value <= 0f) {
			return 0f;
		}
		if (value >= 1f) {
			return 1f;
		}
		return value;
	}
}
