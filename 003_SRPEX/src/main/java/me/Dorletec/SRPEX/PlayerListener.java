/*
 * Each time a player joins, anyone holding srpex.version is told when the fetched release number
 * is higher than the running one. The join message is then replaced for the first configured
 * announce rank the player belongs to. The listener reads the plugin's permission manager, config
 * and description, so onEnable must have set these up before it is registered.
 */
package me.Dorletec.SRPEX;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {
	private final SetRankPEX plugin;

	public PlayerListener(SetRankPEX instance) {
		plugin = instance;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		if (plugin.permissionsex.has(player, "srpex.version")) {
			// A failed fetch returns the running version in both slots, so the numbers compare
			// equal and nothing is sent.
			double currentVersion = Double.valueOf(SetRankPEX.replaceAllButFirst(plugin.pdf.getVersion(), ".", ""));
			String lVers[] = plugin.versionCheck();
			double latestVersion = Double.valueOf(lVers[0]);
			if (Double.compare(latestVersion, currentVersion) > 0) {
				player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
				player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] Download it from goo.gl/WGQvG");
			}
		}
		List<String> ranks = plugin.config.getStringList("announce-ranks");
		for (int i=0; i<ranks.size(); i++) {
			String groups[] = plugin.permissionsex.getUser(player).getGroupsNames();
			// Ranks are tried in announce-ranks order and the break keeps the first match, so with
			// [Admin, Owner] a player in both groups is announced as Admin.
			if (Arrays.asList(groups).contains(ranks.get(i))) {
				String message = plugin.config.getString("ranks-message", "+rank +player joined the game.");
				message = message.replace("+rank", ranks.get(i));
				message = message.replace("+player", player.getName());
				message = message.replace("&", "§");
				event.setJoinMessage(ChatColor.YELLOW + message);
				break;
			}
		}
	}
}
