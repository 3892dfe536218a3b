// Stand-in for the Bukkit API's ChatColor: only the colours that SetRankPEX uses.
package org.bukkit;

public enum ChatColor {
	DARK_PURPLE('5'), BLUE('9'), RED('c'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
