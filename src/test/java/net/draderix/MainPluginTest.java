/*
 * Tests the plug-in end to end: each test may write a config.yml into a temporary folder, starts
 * the stub Server on target/classes, types lines into it, and compares what players were sent.
 * Every message from every sender lands in one shared byte buffer. Replies are read back sorted,
 * so the order in which answers arrive does not matter. The last test also starts the stub
 * AccountApi on a free loopback port and points ApiUrl at it.
 */
package net.draderix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import stubs.AccountApi;
import stubs.Server;

// Each test loads the plug-in through the stand-in server, as plugin.yml tells it.
public class MainPluginTest {
	/**
	 * A fresh root for each test, so a config.yml written by one test never reaches another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Player.sendMessage writes its "[name] text" lines here through the PrintStream made in
	 * start.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	private File config() {
		// Same path as the data folder Server gives the plug-in: plugins/ plus the name from
		// plugin.yml.
		return new File(folder.getRoot(), "plugins/Names/config.yml");
	}

	// Starts the server with config.yml holding the given lines, if any.
	private Server start(String... config) throws Exception {
		// With no lines, no file is written, so the plug-in starts from its own defaults.
		if (config.length > 0) {
			config().getParentFile().mkdirs();
			Files.write(config().toPath(), Arrays.asList(config));
		}
		// The constructor enables the plug-in before returning, so config.yml is already saved
		// when start returns.
		return new Server(new File("target/classes"), folder.getRoot(),
				new PrintStream(bytes, true, "UTF-8"));
	}

	// Types the lines, then waits a few seconds at most for that many replies, sorted.
	private List<String> replies(Server server, int count, String... lines) throws Exception {
		for (String line : lines) {
			server.line(line);
		}
		// Polls at most 50 times 100 ms, about five seconds; with count 0 it returns at once.
		for (int i = 0; i < 50 && output().size() < count; i++) {
			Thread.sleep(100);
		}
		return output();
	}

	private List<String> output() {
		String text = bytes.toString(StandardCharsets.UTF_8);
		// An empty buffer gives an empty list, so expecting List.of() means nothing was printed at
		// all.
		return text.isEmpty() ? List.of() : text.lines().sorted().toList();
	}

	private static String reply(String player, String message) {
		// For example, "&7Use" becomes the section sign followed by "7Use", as the ChatColor stub
		// prints colours.
		return "[" + player + "] " + message.replace('&', '\u00a7');
	}

	private Map<String, Object> savedConfig() throws Exception {
		return new Yaml().load(Files.readString(config().toPath()));
	}

	@Test
	public void enablingSavesDefaultsAndRegistersCommands() throws Exception {
		Server server = start();
		Map<String, Object> saved = savedConfig();
		assertEquals(false, saved.get("CheckPermissions"));
		assertEquals("https://api.mojang.com", saved.get("ApiUrl"));
		assertEquals(12, ((Map<?, ?>) saved.get("Translate")).size());
		// Lines without "player:" run at the console, whose output would also land in the buffer.
		assertEquals(List.of(), replies(server, 0, "names Bob", "name Bob"));
		assertEquals(List.of(reply("ann", "&7Use: &e/name <name>"),
				reply("ann", "&7Use: &e/names <name>"),
				reply("ann", "&cYou typed something incorrectly.")),
				replies(server, 3, "ann: /names", "ann: /name", "ann: /names a b"));
	}

	@Test
	public void editedConfigAndPermissionsHold() throws Exception {
		Server server = start("CheckPermissions: true", "Translate:",
				"  NoPermission: '&aAsk an admin.'");
		String help = "&7Use: &e/names <name>";
		// In sorted order: ann lacks permission, olga as op is granted everything by the stub
		// Player, and pat holds only snl.names, so /name is refused.
		assertEquals(List.of(reply("ann", "&aAsk an admin."), reply("olga", help),
				reply("pat", help), reply("pat", "&aAsk an admin.")),
				replies(server, 4, "op olga", "perm pat snl.names", "ann: /names", "olga: /names",
						"pat: /names", "pat: /name"));
		// The hand-edited values survive the save on enable.
		Map<String, Object> saved = savedConfig();
		assertEquals(true, saved.get("CheckPermissions"));
		assertEquals("&aAsk an admin.", ((Map<?, ?>) saved.get("Translate")).get("NoPermission"));
	}

	@Test
	public void lookupsAnswerFromTheAccountApi() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer api = AccountApi.start(0, new File("stubs/accounts.txt"));
		try {
			Server server = start("ApiUrl: http://localhost:" + api.getAddress().getPort());
			assertEquals(List.of(
					reply("ann", "&7Name history: &8Blockhead&7, &8Blocky_2 &7and &8StoneMason&7."),
					reply("bob", "&7Name history: &8Ferrous&7."),
					reply("cat", "&cThe player was not found."),
					reply("dan", "&8Blockhead&7 has changed name to &8StoneMason&7."),
					reply("eve", "&cNone players have changed name from that name.")),
					replies(server, 5, "ann: /names StoneMason", "bob: /names Ferrous",
							"cat: /names Nobody", "dan: /name Blockhead", "eve: /name Nobody"));
		} finally {
			// In finally, so the port is freed even when an assertion fails.
			api.stop(0);
		}
	}
}
