/*
 * End-to-end tests that start the launcher in a child JVM, feed it console commands on standard
 * input and check the lines it prints and the config file it leaves behind. run spawns the process
 * in the temporary directory, config writes the JSON it reads at start, and progress and count
 * pick the printed lines apart. A player's shown progress is printed as a line that starts with
 * the player's name and ends in a float.
 */
package sollerix.mining_together;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs end to end: each run is a fresh JVM started through the loader stand-in, with the real
 * Mixin, the console on standard input and its own working directory for the config.
 */
class ConsoleTest {
	@TempDir
	Path dir;

	/**
	 * The child uses this JVM's java binary and class path. mixin.debug.verbose makes Mixin log
	 * the "Mixing ..." lines that the client test looks for.
	 */
	private String run(String input, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dmixin.debug.verbose=true",
			"-cp",
			System.getProperty("java.class.path"),
			"net.fabricmc.loader.launch.Launcher"
		));
		command.addAll(List.of(args));
		// The child's working directory is the temp dir, so the relative config folder lands
		// there. Standard error is merged so that logs and printed lines come back as one stream.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing stdin right after writing ends the input, so the server also stops when a script
		// has no quit.
		try (OutputStream stdin = process.getOutputStream()) {
			stdin.write(input.getBytes());
		}
		// All output is read before waitFor, so a full pipe cannot stall the child. A nonzero exit
		// fails with the output as the message.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	private void config(String json) throws Exception {
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/mining-together.json"), json);
	}

	private static List<Float> progress(String output, String player) {
		// Takes the last space-separated word of each line that starts with the name and a space.
		return output.lines().filter(line -> line.startsWith(player + " ")).map(line -> Float.parseFloat(line.substring(line.lastIndexOf(' ') + 1))).toList();
	}

	private static long count(String output, String line) {
		return output.lines().filter(line::equals).count();
	}

	@Test
	void startWritesEveryConfigFieldAtItsDefault() throws Exception {
		// The first pass has no file and the second an empty one; both must end with every default
		// written. The temp dir is shared by the two passes, so the second overwrites the file the
		// first one created.
		for (String existing : new String[] { null, "" }) {
			if (existing != null) {
				config(existing);
			}
			String output = run("quit\n");
			assertTrue(output.contains("Mining Together loaded"), output);
			String defaults = new Gson().toJson(new MiningTogether.Config());
			assertEquals(JsonParser.parseString(defaults), JsonParser.parseString(Files.readString(dir.resolve("config/mining-together.json"))));
			// Nine fields, so adding one to Config means changing this count.
			assertEquals(9, JsonParser.parseString(defaults).getAsJsonObject().size());
		}
	}

	@Test
	void malformedConfigStartsWithDefaultsAndIsKept() throws Exception {
		config("{");
		assertTrue(run("quit\n").contains("Mining Together loaded"));
		assertEquals("{", Files.readString(dir.resolve("config/mining-together.json")));
	}

	@Test
	void clientStartAppliesClientMixinAndCallsClientEntrypoint() throws Exception {
		String output = run("quit\n", "--client");
		assertTrue(output.contains("Mixing ClientMiningMixin from mining-together.client.mixins.json into net.minecraft.client.Minecraft"), output);
		assertTrue(output.contains("Calling client entrypoint sollerix.mining_together.client.MiningTogetherClient"), output);
	}

	@Test
	void playersMiningTogetherPoolTheirProgress() throws Exception {
		String alone = run("block 0 64 0 1.5\nstart alice 0 64 0\ntick 60\n");
		String together = run("block 0 64 0 1.5\nstart alice 0 64 0\nstart bob 0 64 0\ntick 60\n");
		assertEquals(1, count(alone, "broken 0 64 0"));
		assertEquals(1, count(together, "broken 0 64 0"));
		// Together, Alice must print fewer than 1/1.8 as many progress lines as alone, so the
		// pooled block breaks in well under the lone time.
		assertTrue(progress(together, "alice").size() * 1.8 < progress(alone, "alice").size(), together);
		// Bob's own progress equals Alice's, so what he is shown is the pooled sum.
		assertEquals(2 * progress(together, "alice").get(0), progress(together, "bob").get(0), 1e-6);

		config("{\"otherPlayerContributionMultiplier\": 0.5}");
		String scaled = run("block 0 64 0 1.5\nstart alice 0 64 0\nstart bob 0 64 0\ntick 1\n");
		// At 0.5, Bob's equal share counts half, so he is shown 1 + 0.5 = 1.5 times Alice's value.
		// The factor of 2 above therefore means the default multiplier counts his share in full.
		assertEquals(1.5f * progress(scaled, "alice").get(0), progress(scaled, "bob").get(0), 1e-6);
	}

	@Test
	void stopBeforeTheSharedProgressIsCompleteLeavesTheBlock() throws Exception {
		String output = run("block 0 64 0 1.5\nstart alice 0 64 0\ntick 5\nstop alice 0 64 0\n");
		// Five ticks on a 1.5-hardness block reach crack stage 1 but not the break.
		assertTrue(output.contains("crack 0 64 0 1"), output);
		assertFalse(output.contains("broken"), output);
	}

	@Test
	void stopAbortOrAnotherBlockEndsTheContributionAndCracksHeal() throws Exception {
		for (String leave : new String[] { "stop alice 0 64 0", "abort alice 0 64 0", "start alice 5 64 0" }) {
			// The second block's hardness of 50 keeps the third case's mining of it small. Within
			// 120 ticks, the first block's crack must come back down to stage 1 after Alice's last
			// progress line for it.
			String output = run("block 0 64 0 1.5\nblock 5 64 0 50\nstart alice 0 64 0\ntick 10\n" + leave + "\ntick 120\n");
			assertTrue(output.substring(output.lastIndexOf("alice 0 64 0")).contains("crack 0 64 0 1"), leave + "\n" + output);
		}
	}

	@Test
	void healedAndVanishedBlocksAreDropped() throws Exception {
		String output = run("block 0 64 0 1.5\nblock 2 64 0 1.5\nstart alice 0 64 0\ntick 5\nstart alice 2 64 0\ntick 5\n"
			+ "abort alice 2 64 0\nair 2 64 0\ntick 200\nair 0 64 0\ntick 1\n");
		assertEquals(1, count(output, "crack 2 64 0 -1"), output);
		assertEquals(1, count(output, "crack 0 64 0 -1"), output);
	}

	@Test
	void explosionsCrackTheBlocksTheyDoNotDestroy() throws Exception {
		String explode = "explode 0.5 64.5 0.5 4\n";
		// The same explosion runs three times. Block 0 at its centre breaks once, and block 2, at
		// hardness 3, builds from stage 3 to 7 and then breaks.
		String output = run("block 0 64 0 1.5\nblock 2 64 0 3\n" + explode + explode + explode);
		assertEquals(1, count(output, "broken 0 64 0"), output);
		assertTrue(output.indexOf("crack 2 64 0 3") < output.indexOf("crack 2 64 0 7"), output);
		assertTrue(output.indexOf("crack 2 64 0 7") < output.indexOf("broken 2 64 0"), output);
	}
}
