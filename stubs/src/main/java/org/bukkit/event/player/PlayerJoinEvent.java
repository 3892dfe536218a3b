// Stand-in for the Bukkit API's PlayerJoinEvent: a player comes online, with the message shown for it.
package org.bukkit.event.player;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class PlayerJoinEvent {
	private final Player player;
	private String joinMessage;

	public PlayerJoinEvent(Player player) {
		this.player = player;
		this.joinMessage = ChatColor.YELLOW + player.getName() + " joined the game.";
	}

	public Player getPlayer() {
		return player;
	}

	public String getJoinMessage() {
		return joinMessage;
	}

	public void setJoinMessage(String joinMessage) {
		this.joinMessage = joinMessage;
	}
}
