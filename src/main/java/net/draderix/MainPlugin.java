/*
 * Adds two player commands that query a Mojang-style web API, whose base URL comes from the
 * config. /names resolves a name to a UUID and then lists that account's name history. /name
 * reports the current name of the account that held a given name at timestamp zero. onCommand
 * checks permissions and argument count, then runs the HTTP lookups on a new thread, which
 * re-finds the sender to reply. All reply texts are configurable templates under Translate, with
 * their & colour codes converted by giveColors.
 */
package net.draderix;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MainPlugin extends JavaPlugin implements CommandExecutor {

	public FileConfiguration config;

	public void onEnable() {
		// The data folder has to exist before saveConfig writes config.yml into it.
		getDataFolder().mkdir();
		loadConfig();
		// copyDefaults(true) in loadConfig merges the defaults into the live config, so saving
		// here writes every missing key to disk for admins to edit.
		saveConfig();
		// Bukkit's getCommand returns null for a command not declared in plugin.yml, so both names
		// must be declared there or this line throws.
		getCommand("name").setExecutor(this);
		getCommand("names").setExecutor(this);
	}

	private void loadConfig() {
		config = getConfig();
		config.options().copyDefaults(true);
		config.addDefault("Translate.NewNameHelp", "&7Use: &e/name <name>");
		config.addDefault("Translate.NewName",
				"&8%player%&7 has changed name to &8%name%&7.");
		config.addDefault("Translate.NewNameFail",
				"&cNone players have changed name from that name.");
		config.addDefault("Translate.OldNamesNullFail",
				"&cThe name change history was not found.");
		config.addDefault("Translate.OldNamesUuidFail",
				"&cThe player was not found.");
		config.addDefault("Translate.WrongArgument",
				"&cYou typed something incorrectly.");
		config.addDefault("Translate.OldNamesHelp",
				"&7Use: &e/names <name>");
		config.addDefault("Translate.NameHistory", "&7Name history: ");
		config.addDefault("Translate.OldNamesAnd", "&8%player% &7and ");
		config.addDefault("Translate.OldNamesComma", "&8%player%&7, ");
		config.addDefault("Translate.OldNamesSentence", "&8%player%&7.");
		config.addDefault("Translate.NoPermission",
				"&cYou do not have permission to execute this command. :(");
		// When false, any player may use both commands; when true, a player also needs op or the
		// command's snl permission node.
		config.addDefault("CheckPermissions", false);
		// The request paths are appended directly to this base, so a trailing slash here would
		// produce a double slash in every URL.
		config.addDefault("ApiUrl", "https://api.mojang.com");
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		// Console and other non-player senders get no reply, and the method returns true either
		// way, so Bukkit never prints the command's usage text.
		if (sender instanceof Player) {
			final Player p = (Player) sender;
			if (cmd.getName().equals("names")) {
				if (!getConfig().getBoolean("CheckPermissions")
						|| (p.isOp())
						|| (p.hasPermission("snl.names"))) {
					// Only exactly one argument is treated as a name to look up; none shows the
					// help line and more than one shows the error text.
					if (args.length == 0) {
						p.sendMessage(giveColors(getConfig().getString(
								"Translate.OldNamesHelp")));
					} else if (args.length == 1) {
						oldNames(p, args[0]);
					} else {
						p.sendMessage(giveColors(getConfig().getString(
								"Translate.WrongArgument")));
					}
				} else {
					p.sendMessage(giveColors(getConfig().getString(
							"Translate.NoPermission")));
				}
			} else if (cmd.getName().equals("name")) {
				if (!getConfig().getBoolean("CheckPermissions")
						|| (p.isOp())
						|| (p.hasPermission("snl.name"))) {
					if (args.length == 0) {
						p.sendMessage(giveColors(getConfig().getString(
								"Translate.NewNameHelp")));
					} else if (args.length == 1) {
						newName(p, args[0]);
					} else {
						p.sendMessage(giveColors(getConfig().getString(
								"Translate.WrongArgument")));
					}
				} else {
					p.sendMessage(giveColors(getConfig().getString(
							"Translate.NoPermission")));
				}
			} else {
				p.sendMessage(giveColors(getConfig().getString(
						"Translate.NoPermission")));
			}
		}
		return true;
	}

	// Returns the name history of the player with the given uuid.
	private List<String> getNames(String uuid) {
		try {
			URL url = new URL(getConfig().getString("ApiUrl") + "/user/profiles/" + uuid
					+ "/names");
			@SuppressWarnings("deprecation")
			JSONArray json = (JSONArray) (new JSONParser().parse(IOUtils
					.toString(url)));
			List<String> names = null;
			for (Object profile : json) {
				JSONObject jsonProfile = (JSONObject) profile;
				if (names == null) {
					names = new ArrayList<>();
				}
				// Names keep the order in which the array lists them.
				names.add((String) jsonProfile.get("name"));
			}
			// An empty JSON array leaves names null, so an empty history is reported the same way
			// as a failed request.
			return names;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void oldNames(final Player player, final String name) {
		// The two HTTP requests run off the server thread, so a slow API does not stall the game.
		Runnable r = new Runnable() {
			public void run() {
				// A null UUID stops the chain before the history request is made, and the sender
				// gets the player-not-found text.
				String uuid = getUUID(name);
				if (uuid != null) {
					List<String> names = getNames(uuid);
					if (names != null) {
						if (names.size() >= 1) {
							String message = giveColors(getConfig().getString(
									"Translate.NameHistory"));
							// For three names A, B, C: i=1 takes the comma branch, i=2 matches
							// size == i + 1 and takes the "and" branch, and i=3 takes the sentence
							// branch, giving "A, B and C.". A single name goes straight to the
							// sentence branch.
							int i = 0;
							for (String pn : names) {
								i++;
								if (names.size() == i + 1) {
									message += giveColors(getConfig().getString(
											"Translate.OldNamesAnd")).replace(
											"%player%", pn);
								} else if (names.size() >= i + 1) {
									message += giveColors(getConfig().getString(
											"Translate.OldNamesComma")).replace(
											"%player%", pn);
								} else {
									message += giveColors(getConfig().getString(
											"Translate.OldNamesSentence"))
											.replace("%player%", pn);
								}
							}
							// The sender is looked up again by name, so the reply is dropped if
							// they logged off while the request was running.
							Player p = Bukkit.getPlayer(player.getName());
							if (p != null) {
								p.sendMessage(message);
							}
						}
					} else {
						Player p = Bukkit.getPlayer(player.getName());
						if (p != null) {
							p.sendMessage(giveColors(getConfig().getString(
									"Translate.OldNamesNullFail")));
						}
					}
				} else {
					Player p = Bukkit.getPlayer(player.getName());
					if (p != null) {
						p.sendMessage(giveColors(getConfig().getString(
								"Translate.OldNamesUuidFail")));
					}
				}
			}
		};
		// Each invocation starts its own thread. Nothing limits how many run at once.
		new Thread(r).start();
	}

	// Returns the uuid of the player with the given name.
	private String getUUID(String player) {
		try {
			URL url = new URL(getConfig().getString("ApiUrl") + "/users/profiles/minecraft/"
					+ URLEncoder.encode(player, "UTF-8"));
			@SuppressWarnings("deprecation")
			JSONObject json = (JSONObject) (new JSONParser().parse(IOUtils
					.toString(url)));
			// A reply without an id key, such as an error object, is reported as player not found.
			if (!json.containsKey("id")) {
				return null;
			}
			String uuid = (String) json.get("id");
			// Only a 32-character id, the undashed UUID form, is accepted. Any other length gives
			// null.
			if (uuid.length() != 32) {
				return null;
			}
			return uuid;
		} catch (Exception e) {
		}
		return null;
	}

	private void newName(final Player player, final String name) {
		Runnable r = new Runnable() {
			public void run() {
				// The lookup takes a single request, and a null result becomes the NewNameFail
				// reply with the typed name filled in.
				String newName = getNewName(name);
				if (newName != null) {
					Player p = Bukkit.getPlayer(player.getName());
					if (p != null) {
						p.sendMessage(giveColors(getConfig().getString(
								"Translate.NewName")).replace("%player%", name)
								.replace("%name%", newName));
					}
				} else {
					Player p = Bukkit.getPlayer(player.getName());
					if (p != null) {
						p.sendMessage(giveColors(
								getConfig().getString("Translate.NewNameFail"))
								.replace("%player%", name));
					}
				}
			}
		};
		new Thread(r).start();
	}

	// Returns the current name of the account that originally had the given name.
	private String getNewName(String name) {
		try {
			URL url = new URL(
					getConfig().getString("ApiUrl") + "/users/profiles/minecraft/"
							+ URLEncoder.encode(name, "UTF-8") + "?at=0");
			@SuppressWarnings("deprecation")
			JSONObject json = (JSONObject) (new JSONParser().parse(IOUtils
					.toString(url)));
			if (!json.containsKey("name")) {
				return null;
			}
			String output = (String) json.get("name");
			// A returned name shorter than 3 or longer than 19 characters is treated as a failed
			// lookup.
			return (output.length() >= 3) && (output.length() <= 19) ? output
					: null;
		} catch (Exception e) {
		}
		return null;
	}
	
	public String giveColors(String string) {
		// replaceAll takes a regex, but none of these codes contains metacharacters, so each
		// matches literally. Matching is case sensitive, so "&C" stays as typed. The input must
		// not be null; every Translate key used by callers has a default.
		string = string.replaceAll("&4", ChatColor.DARK_RED + "");
		string = string.replaceAll("&c", ChatColor.RED + "");
		string = string.replaceAll("&6", ChatColor.GOLD + "");
		string = string.replaceAll("&e", ChatColor.YELLOW + "");
		string = string.replaceAll("&2", ChatColor.DARK_GREEN + "");
		string = string.replaceAll("&a", ChatColor.GREEN + "");
		string = string.replaceAll("&b", ChatColor.AQUA + "");
		string = string.replaceAll("&3", ChatColor.DARK_AQUA + "");
		string = string.replaceAll("&1", ChatColor.DARK_BLUE + "");
		string = string.replaceAll("&9", ChatColor.BLUE + "");
		string = string.replaceAll("&d", ChatColor.LIGHT_PURPLE + "");
		string = string.replaceAll("&5", ChatColor.DARK_PURPLE + "");
		string = string.replaceAll("&f", ChatColor.WHITE + "");
		string = string.replaceAll("&7", ChatColor.GRAY + "");
		string = string.replaceAll("&8", ChatColor.DARK_GRAY + "");
		string = string.replaceAll("&0", ChatColor.BLACK + ""); 
		string = string.replaceAll("&l", ChatColor.BOLD + "");
		string = string.replaceAll("&n", ChatColor.UNDERLINE + "");
		string = string.replaceAll("&o", ChatColor.ITALIC + "");
		string = string.replaceAll("&k", ChatColor.MAGIC + "");
		string = string.replaceAll("&m", ChatColor.STRIKETHROUGH + "");
		string = string.replaceAll("&r", ChatColor.RESET + "");
		return string;
	}
}
