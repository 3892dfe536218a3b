/*
 * Replaces the join message for players in the configured admin or owner group with a yellow
 * tagged announcement. It reads both group names from the plugin's config on each join, so a
 * config reload takes effect without registering the listener again.
 */
package me.Dorletec.SRPEX;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinPlayerListener implements Listener{
	private final SetRankPEX plugin;
	private String Admin;
	private String Owner;

	public JoinPlayerListener(SetRankPEX instance) {
		plugin = instance;
	}
	@EventHandler(priority = EventPriority.NORMAL)
	public void OnPlayerJoin(PlayerJoinEvent event){
		Player player = event.getPlayer();
		Admin = plugin.config.getString("admin-group", "Admin");
		Owner = plugin.config.getString("owner-group", "Owner");
		plugin.log.info("JoinEvent Started srpex");

		if (plugin.permissionsex.getUser(player).inGroup(Admin)) {
			event.setJoinMessage(ChatColor.YELLOW + "[SRPEX] " + Admin + " " + player.getName() + " joined the game."); 

		}
		// Checked after the admin test, so a player in both groups gets the owner message, which
		// overwrites the admin one.
		if (plugin.permissionsex.getUser(player).inGroup(Owner)) {
			event.setJoinMessage(ChatColor.YELLOW + "[SRPEX] " + Owner + " " + player.getName() + " joined the game."); 
		}

		
	}

}
