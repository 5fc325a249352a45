/*
 * Mod entry point: loads the configuration once when the class is initialized and, at the end of
 * each server tick, runs MiningStorage's per-level tick for every loaded level. Config is read
 * from a pretty-printed JSON file in the loader's config directory; its public fields are what
 * Gson reads and writes, while the accessor methods that BlockProgress and MiningManager call
 * clamp those values and turn seconds and percentages into ticks and per-tick fractions.
 */
package sollerix.mining_together;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MiningTogether implements ModInitializer {
	public static final String MOD_ID = "mining-together";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * The file is read only here, at class initialization.
	 */
	public static final Config CONFIG = Config.load();

	@Override
	public void onInitialize() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			for (ServerLevel level : server.getAllLevels()) {
				MiningManager.tickLevel(level);
			}
		});
		// Storage is server-wide, so a level's entries are dropped when it unloads rather than
		// outliving its world.
		ServerWorldEvents.UNLOAD.register((server, level) -> MiningStorage.clear(level));
		LOGGER.info("Mining Together loaded");
	}

	public static final class Config {
		private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

		public float otherPlayerContributionMultiplier = 1f;
		public float miningProgressHoldSeconds = 5f;
		public float miningRegenPercentPerSecond = 10f;
		public boolean explosionDamageEnabled = true;
		public float explosionDamageMultiplier = 6f;
		public float explosionRadiusMultiplier = 1f;
		public float explosionMaxDamagePerBlock = 0.35f;
		public float explosionProgressHoldSeconds = 10f;
		public float explosionRegenPercentPerSecond = 10f;

		public float otherPlayerContributionMultiplier() {
			// Zero means only the primary player's progress counts.
			return Math.max(0f, otherPlayerContributionMultiplier);
		}

		public int miningRegenDelayTicks() {
			return secondsToTicks(miningProgressHoldSeconds);
		}

		public float miningRegenPerTick() {
			return percentPerSecondToProgressPerTick(miningRegenPercentPerSecond);
		}

		public boolean explosionDamageEnabled() {
			return explosionDamageEnabled;
		}

		public float explosionDamageMultiplier() {
			return Math.max(0f, explosionDamageMultiplier);
		}

		public float explosionRadiusMultiplier() {
			// The floor keeps the effective radius above zero, since damageExplosion divides by
			// it.
			return Math.max(0.1f, explosionRadiusMultiplier);
		}

		public float explosionMaxDamagePerBlock() {
			// A cap of 0 makes every explosion hit skip its block.
			return clamp(explosionMaxDamagePerBlock, 0f, 1f);
		}

		public int explosionRegenDelayTicks() {
			return secondsToTicks(explosionProgressHoldSeconds);
		}

		public float explosionRegenPerTick() {
			return percentPerSecondToProgressPerTick(explosionRegenPercentPerSecond);
		}

		private static Config load() {
			Path path = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json");
			Config config = new Config();
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path)) {
					// An empty file parses to null and the defaults are kept.
					Config loaded = GSON.fromJson(reader, Config.class);
					if (loaded != null) {
						config = loaded;
					}
				} catch (IOException | JsonParseException exception) {
					// The file is left as it is, so a user's broken edit is not overwritten.
					LOGGER.warn("Could not read Mining Together config, using defaults", exception);
					return config;
				}
			}
			// Runs for a missing file and after a good read, so a new file gets every default and
			// an existing one gets any missing keys written back.
			config.save(path);
			return config;
		}

		private void save(Path path) {
			try {
				Files.createDirectories(path.getParent());
				try (Writer writer = Files.newBufferedWriter(path)) {
					GSON.toJson(this, writer);
				}
			} catch (IOException exception) {
				LOGGER.warn("Could not write Mining Together config", exception);
			}
		}

		private static int secondsToTicks(float seconds) {
			// 20 ticks a second: the default 5 s hold is 100 ticks; negatives become 0.
			return Math.max(0, Math.round(seconds * 20f));
		}

		private static float percentPerSecondToProgressPerTick(float percentPerSecond) {
			// The default 10% per second gives 0.1 / 20 = 0.005 progress per tick; a negative rate
			// gives 0, which turns regeneration off.
			return Math.max(0f, percentPerSecond / 100f / 20f);
		}

		private static float clamp(float value, float min, float max) {
			if (value < min) {
				return min;
			}
			if (value > max) {
				return max;
			}
			return value;
		}
	}
}
