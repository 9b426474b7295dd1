// Stand-in for Bukkit's static entry point: the players online, filled by the stand-in server.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Bukkit {
	public static final Map<String, Player> players = new ConcurrentHashMap<>();

	public static Player getPlayer(String name) {
		return players.get(name);
	}
}
