// Stand-in for a Bukkit server: loads one plug-in jar as a server does, then reads lines from
// standard input: "<player>: /<command> [args...]", "op <player>", "perm <player> <node>",
// or a command typed at the console.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final PrintStream out;
	private final CommandSender console;

	// Makes plugins/ in the folder, loads the jar's main class from its plugin.yml and enables it.
	public Server(File jar, File folder, PrintStream out) throws Exception {
		this.out = out;
		console = out::println;
		Bukkit.players.clear();
		File plugins = new File(folder, "plugins");
		plugins.mkdirs();
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				Server.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
			commands.put((String) name, new PluginCommand((String) name));
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
				.getDeclaredConstructor().newInstance();
		plugin.init(new File(plugins, (String) description.get("name")), commands);
		plugin.onEnable();
	}

	public void line(String line) {
		String[] words = line.trim().split("\\s+");
		if (words.length > 1 && words[0].endsWith(":") && words[1].startsWith("/")) {
			run(player(words[0].substring(0, words[0].length() - 1)), words, 1);
		} else if (words.length == 2 && words[0].equals("op")) {
			player(words[1]).op = true;
		} else if (words.length == 3 && words[0].equals("perm")) {
			player(words[1]).permissions.add(words[2]);
		} else if (!words[0].isEmpty()) {
			run(console, words, 0);
		}
	}

	private Player player(String name) {
		return Bukkit.players.computeIfAbsent(name, n -> new Player(n, out));
	}

	private void run(CommandSender sender, String[] words, int at) {
		String label = words[at].replaceFirst("^/", "");
		PluginCommand command = commands.get(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else {
			command.getExecutor().onCommand(sender, command, label,
					Arrays.copyOfRange(words, at + 1, words.length));
		}
	}

	// Started with the plug-in jar's path; the JVM ends once the plug-in's own threads are done.
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(args[0]), new File("."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			server.line(line);
		}
	}
}
