/*
 * Starts a client whose mods folder holds only this mod's jar, sends it no commands and reads
 * everything it prints. The test then checks that exactly one creative-tab line appears and that
 * it places the item in the ingredients tab.
 */
package net.mcreator.alienevoaddon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11 of shared/JOBS.md, in the stand-in client with the built mod jar in a game folder's mods/. */
class AlienEvoAddonModIT {
	@Test
	void theItemIsRegisteredInTheIngredientsTabOnly(@TempDir Path game) throws Exception {
		Files.createDirectories(game.resolve("mods"));
		Files.copy(Path.of(System.getProperty("mod.jar")), game.resolve("mods/alien_evo_addon.jar"));
		Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", System.getProperty("client.jar"), "--gameDir", game.toString()).redirectErrorStream(true).start();
		// Closing stdin at once gives the client no commands to run.
		client.getOutputStream().close();
		String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(client.waitFor(60, TimeUnit.SECONDS), output);
		// Exactly one [CREATIVE] line may appear, and it must list the item under
		// minecraft:ingredients, so the item shows up in no other tab.
		assertEquals(1, output.lines().filter(line -> line.startsWith("[CREATIVE]")).count(), output);
		assertTrue(output.contains("[CREATIVE] minecraft:ingredients: alien_evo_addon:omnitrix_upgrade\n"), output);
	}
}
