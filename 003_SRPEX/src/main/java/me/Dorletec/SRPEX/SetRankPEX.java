/*
 * A setrank command sets a user's PermissionsEx groups to one named group and can broadcast the
 * change. Further commands report update status and reload config.yml. onEnable fetches the
 * permission manager, writes a default config if none exists, loads it, registers the join
 * listener and starts the periodic version check. The config, the permission manager and the
 * plugin description are shared with PlayerListener and the timer task. Update checks read a
 * remote version line and use replaceAllButFirst to turn dotted versions into doubles that can be
 * compared.
 */
package me.Dorletec.SRPEX;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class SetRankPEX extends JavaPlugin {
	/**
	 * Filled by cLoad; any key missing from the loaded file falls back to the default given at its
	 * call site, and these match what generateConfig writes.
	 */
	protected final YamlConfiguration config = new YamlConfiguration();
	public final File dir = new File("plugins/SetRankPEX");
	public final File yml = new File(dir, "config.yml");
	public PermissionManager permissionsex;
	public final Logger log = Logger.getLogger("Minecraft");
	public PluginManager pm;
	public PluginDescriptionFile pdf;

	private final PlayerListener playerLstnr = new PlayerListener(this);
	/**
	 * checkTimer replaces this rather than reusing it, since a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	private Timer cTimer = new Timer();

	public void onEnable() {
		pm = this.getServer().getPluginManager();
		pdf = this.getDescription();

		// Needs pm from the line above, and must set permissionsex before the listener is
		// registered, since joins query it.
		this.setupPermissions();
		if (!yml.exists())
			this.generateConfig();
		// Loaded before checkTimer, which reads version-check and check-interval.
		this.cLoad(yml);

		pm.registerEvents(playerLstnr, this);
		this.checkTimer();
		log.info("[SRPEX] " + pdf.getFullName() + " is now enabled.");
	}

	public void onDisable() {
		cTimer.cancel();
		log.info("[SRPEX] " + pdf.getName() + " is now disabled.");
	}

	private void setupPermissions() {
		Plugin permissionsPlugin = pm.getPlugin("PermissionsEx");
		permissionsex = PermissionsEx.getPermissionManager();
		log.info("[SRPEX] Found " + permissionsPlugin.getDescription().getFullName() + " and is good to go");
	}

	private void generateConfig() {
		try {
			dir.mkdir();
			BufferedWriter out = new BufferedWriter(new FileWriter(yml));
			out.write("allow-ops-changes: true\n");
			out.write("broadcast-rank-change: true\n");
			out.write("broadcast-message: '+player is now a(n) +group'\n");
			out.write("announce-ranks: [Admin, Owner]\n");
			out.write("ranks-message: '+rank +player joined the game.'\n");
			out.write("version-check: true\n");
			out.write("check-interval: 3600");
			out.close();
		}
		catch (Exception e) {
			// Only a log line results; settings absent from whatever file exists fall back to
			// call-site defaults.
			log.severe("[SRPEX] Failed to create config file!");
		}
	}

	@Override
	public boolean onCommand(CommandSender cs, Command cmd, String alias, String[] args) {
		if (cmd.getName().equalsIgnoreCase("setrank")) {
			// Returning false makes Bukkit show the command's usage text; the arguments are the
			// target name and the group.
			if (args.length != 2) return false;
			// Only player senders are checked; any other sender, such as the console, sets ranks
			// with no permission check.
			if (cs instanceof Player) {
				Player player = (Player) cs;
				if (hasSetRank(player, args[0], args[1]))
					SetRank(args[0], args[1]);
				else
					player.sendMessage(ChatColor.RED + "You do not have permission to do this!");
				}
			else
				SetRank(args[0], args[1]);
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("srpexversion")) {
			if (args.length != 0) return false;
			// For example, a running 1.4 stays 1.4 while a fetched 1.4.2 becomes 1.42, so the
			// update is reported.
			double currentVersion = Double.valueOf(SetRankPEX.replaceAllButFirst(pdf.getVersion(), ".", ""));
			String lVers[] = this.versionCheck();
			double latestVersion = Double.valueOf(lVers[0]);
			if (cs instanceof Player) {
				Player player = (Player) cs;
				if (permissionsex.has(player, "srpex.version")) {
					if (Double.compare(latestVersion, currentVersion) > 0) {
						player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
						player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] Download it from goo.gl/WGQvG");
					}
					else
						player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] SetRankPEX is up to date");
				}
				else
					player.sendMessage(ChatColor.RED + "You do not have permission to do this!");
			}
			else {
				if (Double.compare(latestVersion, currentVersion) > 0) {
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] Download it from goo.gl/WGQvG");
				}
				else
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] SetRankPEX is up to date");
			}
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("srpexreload")) {
			if (args.length > 0) return false;
			if (cs instanceof Player) {
				Player player = (Player) cs;
				if (this.hasReload(player)) {
					// A successful reload restarts the timer so that new version-check or
					// check-interval values take effect; a failed one leaves the old schedule
					// running.
					if (this.cLoad(yml)) {
						this.checkTimer();
						player.sendMessage(ChatColor.DARK_PURPLE + pdf.getName() + " was succesfully reloaded");
						log.info("[SRPEX] " + pdf.getName() + " was succesfully reloaded");
					}
					else
						player.sendMessage(ChatColor.DARK_PURPLE + pdf.getName() + " was not succesfully reloaded");
				}
				else
					player.sendMessage(ChatColor.RED + "You do not have permission to do this!");
			}
			else {
				if (this.cLoad(yml)) {
					this.checkTimer();
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] " + pdf.getName() + " was succesfully reloaded");
				}
				else
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] " + pdf.getName() + " was not succesfully reloaded");
			}
			return true;
		}
		return false;
	}

	public void SetRank(String name, String group) {
		// Underscores stand for spaces so that a multi-word group fits one argument, e.g.
		// Senior_Mod looks up Senior Mod.
		group = group.replace("_", " ");
		// setGroups gets a one-element array, so the user's group list becomes just this group.
		PermissionGroup[] groups = {permissionsex.getGroup(group)};
		// An online match supplies the player's exact name for the broadcast; otherwise the typed
		// name is used for both the lookup and the message.
		Player player = getServer().getPlayer(name);
		if (player == null)
			permissionsex.getUser(name).setGroups(groups);
		else {
			permissionsex.getUser(player).setGroups(groups);
			name = player.getName();
		}
		// Take the group's display name from its "FileGroup(name)" string form
		group = permissionsex.getGroup(group).toString().replace("FileGroup(", "").replace(")", "");
		if (this.config.getBoolean("broadcast-rank-change", true)) {
			String message = this.config.getString("broadcast-message", "+player is now a(n) +group");
			message = message.replace("+player", name);
			message = message.replace("+group", group);
			message = message.replace("&", "§");
			getServer().broadcastMessage(ChatColor.BLUE + message);
		}
	}

	/**
	 * The check order sets precedence: srpex.notfrom.<target's first group> denies even setrank
	 * holders and ops, then srpex.setrank.<group> allows, then ops are allowed if
	 * allow-ops-changes is on. E.g. moving someone out of Senior Mod into Senior_Mod checks
	 * srpex.notfrom.Senior_Mod, then srpex.setrank.senior_mod.
	 */
	public boolean hasSetRank(Player player, String name, String group) {
		Player targetPlayer = getServer().getPlayer(name);
		String perm = "srpex.setrank." + group.toLowerCase();
		String notP = null;
		if (targetPlayer == null)
			notP = "srpex.notfrom." + permissionsex.getUser(name).getGroupsNames()[0].replace(" ", "_");
		else
			notP = "srpex.notfrom." + permissionsex.getUser(targetPlayer).getGroupsNames()[0].replace(" ", "_");
		if (permissionsex.has(player, notP))
			return false;
		else if (permissionsex.has(player, perm))
			return true;
		else if (config.getBoolean("allow-ops-changes", true) && player.isOp())
			return true;
		return false;
	}

	public boolean hasReload(Player player) {
		if (permissionsex.has(player, "srpex.reload")
				|| (config.getBoolean("allow-ops-changes", true) && player.isOp()))
			return true;
		return false;
	}

	/**
	 * Failure, including a missing file, is reported as false rather than thrown, so the reload
	 * command can tell the sender.
	 */
	public boolean cLoad(File file) {
		try {
			config.load(file);
			return true;
		}
		catch (Exception e) {
			log.info("[SRPEX] Error loading config!");
			return false;
		}
	}

	public String[] versionCheck() {
		// Index 0 is the comparable number form and index 1 the text shown to players; both start
		// as the running version, so any failure below reads as "no update".
		String[] latestVersion = {replaceAllButFirst(this.pdf.getVersion(), ".", ""), this.pdf.getVersion()};
		try {
			URL lVer = new URL("http://updates.example/srpexlv");
			URLConnection connect = lVer.openConnection();
			connect.setConnectTimeout(3000);
			connect.setReadTimeout(3000);
			InputStreamReader inStream = new InputStreamReader(connect.getInputStream());
			BufferedReader buff = new BufferedReader(inStream);
			// Only the first response line is used; a null or non-numeric line throws inside the
			// try and leaves the defaults in place.
			String fVer = buff.readLine();
			buff.close();
			latestVersion[0] = String.valueOf(Double.valueOf(replaceAllButFirst(fVer, ".", "")));
			latestVersion[1] = fVer;
		}
		catch (Exception e) {
			log.warning("[SRPEX] Error checking for new version!");
		}
		return latestVersion;
	}

	// Keeps the first occurrence of oldString and replaces every later one, e.g. "1.2.3" -> "1.23"
	public static String replaceAllButFirst(String string, String oldString, String newString) {
		// fPart keeps text up to and including the first occurrence, and sPart restarts at it, so
		// only that overlap survives the replace. For "2.0.10", fPart "2." plus sPart ".0.10" with
		// dots removed gives "2.010". The +1 only fits a one-character oldString.
		int index = string.indexOf(oldString);
		if (index < 0)
			return string;
		String fPart = string.substring(0, (index+1));
		String sPart = string.substring(index);
		string = fPart + sPart.replace(oldString, newString);
		return string;
	}

	public void checkTimer() {
		// Cancelling first stops the previous schedule on reload, even when version-check is now
		// false and no new task starts.
		this.cTimer.cancel();
		this.cTimer = new Timer();
		if (!config.getBoolean("version-check", true))
			return;
		// This runs on the Timer's own thread, first after 60000 ms and then every check-interval
		// seconds; the default 3600 gives 3,600,000 ms, i.e. hourly.
		this.cTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				double currentVersion = Double.valueOf(replaceAllButFirst(pdf.getVersion(), ".", ""));
				String lVers[] = versionCheck();
				double latestVersion = Double.valueOf(lVers[0]);
				if (Double.compare(latestVersion, currentVersion) > 0) {
					log.warning("[SRPEX] New version " + lVers[1] + " is out!");
					log.warning("[SRPEX] Download it from goo.gl/WGQvG");
					// The log warning is always written, but only online players holding
					// srpex.version are messaged.
					for (Player player : getServer().getOnlinePlayers()) {
						if (permissionsex.has(player, "srpex.version")) {
							player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
							player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] You can download it from dev.bukkit.org/server-mods/setrankpex");
						}
					}
				}
			}
		}, 60000L, config.getLong("check-interval", 3600L) * 1000L);
	}
}
