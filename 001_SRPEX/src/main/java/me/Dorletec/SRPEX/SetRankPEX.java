/*
 * Bukkit plugin main class that moves a player into a single PermissionsEx group through /setrank,
 * reports whether a newer release exists, and reloads its YAML config. onEnable takes its steps in
 * order: it gets the permission manager, writes a default config on the first run, loads it into
 * the shared config field, registers the join listener and then starts the version-check timer.
 * The commands, the join listener and the timer task all read the config and permissionsex fields.
 * Versions are compared as doubles after replaceAllButFirst drops every dot but the first, so
 * "1.2.3" is compared as 1.23.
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
	 * Filled by cLoad. Until a load succeeds it is empty, so every getter falls back to the
	 * default passed at its call site.
	 */
	protected final YamlConfiguration config = new YamlConfiguration();
	
	/**
	 * Assigned in setupPermissions during onEnable and null before it runs.
	 */
	public PermissionManager permissionsex;
	
	public final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Relative path, so it is resolved against the server's working directory.
	 */
	public final File dir = new File("plugins/SetRankPEX");
	public final File yml = new File(dir, "config.yml");
	
	private final PlayerListener playerLstnr = new PlayerListener(this);
	
	/**
	 * Replaced on every checkTimer call, because a Timer cannot schedule tasks once it has been
	 * cancelled.
	 */
	private Timer cTimer = new Timer();
	
	// When this is loaded
	@Override
	public void onEnable() {
		// Setup permissions, config, listener, timer
		setupPermissions();
		
		// An existing config.yml is never overwritten; defaults are written only when the file is
		// absent.
		if (!yml.exists()) {
			firstRunSettings();
		}
		
		// The result is ignored here, so a failed load leaves the config empty and the inline
		// defaults apply.
		cLoad(yml);
		
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(playerLstnr, this);
		
		PluginDescriptionFile pdffile = getDescription();
		
		// Runs after cLoad because it reads version-check and check-interval from the config.
		checkTimer();
		
		log.info("[SRPEX] " + pdffile.getFullName() + " is now enabled.");
	}
	
	// When plugin is disabled
	@Override
	public void onDisable() {
		// Stops the background timer thread so that no further checks run once the plugin is
		// disabled.
		cTimer.cancel();
		PluginDescriptionFile pdffile = getDescription();
		
		log.info("[SRPEX] " + pdffile.getName() + " is now disabled.");
	}
	
	// Setup permissions
	private void setupPermissions() {
		Plugin permissionsPlugin = this.getServer().getPluginManager().getPlugin("PermissionsEx");
		
		permissionsex = PermissionsEx.getPermissionManager();
		
		log.info("[SRPEX] Found " + permissionsPlugin.getDescription().getFullName() + " and is good to go");
	}
	
	// Generate config if this is the first run
	private void firstRunSettings() {
		try {
			dir.mkdir();
			FileWriter fstream = new FileWriter(yml);
		    BufferedWriter out = new BufferedWriter(fstream);
			out.write("allow-ops-changes: true\n");
			out.write("broadcast-rank-change: true\n");
			out.write("broadcast-message: '+player is now a(n) +group'\n");
			out.write("announce-ranks: [Admin, Owner]\n");
			out.write("ranks-message: '+rank +player joined the game.'\n");
			out.write("version-check: true\n");
			// Each value here matches the default given where the key is read, so a missing key
			// acts the same as this file.
			out.write("check-interval: 3600");
			out.close();
		} catch (Exception e){
			log.severe("[SRPEX] Failed to create config file!");
		}
	}
	
	// When a command is entered
	@Override
	public boolean onCommand(CommandSender cs, Command cmd, String alias, String[] args) {
		// Returning false from a branch makes Bukkit show the command's usage text.
		if (cmd.getName().equalsIgnoreCase("setrank")) {
			// Check for the correct number of arguments
			if (args.length != 2) {
				return false;
			}
			
			// Set the rank after making sure the the user has permission
			if (cs instanceof Player) {
				Player player = (Player) cs;
				
				if (hasSetRank(player, args[0], args[1])) {
					SetRank(args[0], args[1]);
				} else {
					player.sendMessage(ChatColor.RED + "You do not have permission to do this!");
				}
			} else {
				// Senders that are not players, such as the console, skip the permission check
				// entirely.
				SetRank(args[0], args[1]);
			}
			
			return true; // End setrank
		} else if (cmd.getName().equalsIgnoreCase("srpexversion")) {
			// Check for the right number of arguments
			if (args.length != 0) {
				return false;
			}
			
			// Check if there is a new version
			PluginDescriptionFile pdffile = getDescription();
			// For example, version "1.2.3" becomes "1.23" and then 1.23.
			double currentVersion = Double.valueOf(replaceAllButFirst(pdffile.getVersion(), ".", ""));
			
			String[] lVers = versionCheck();
			// When the remote check fails, lVers holds the local version, so the compare finds
			// them equal and reports up to date.
			double latestVersion = Double.valueOf(lVers[0]);
			
			if (cs instanceof Player) {
				Player player = (Player) cs;
				
				if (permissionsex.has(player, "srpex.version")) {
					if (Double.compare(latestVersion, currentVersion) > 0) {					
						player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
						player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] Download it from goo.gl/WGQvG");
					} else {
						player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] SetRankPEX is up to date");
					}
				} else {
					player.sendMessage(ChatColor.RED + "You do not have permission to do this!");
				}
			} else {
				if (Double.compare(latestVersion, currentVersion) > 0) {					
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] Download it from goo.gl/WGQvG");
				} else {
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] SetRankPEX is up to date");
				}
			}
			
			return true; // End srpexversion
		} else if (cmd.getName().equalsIgnoreCase("srpexreload")) {
			// Check for the correct number of arguments
			if (args.length > 0) {
				return false;
			}
			
			PluginDescriptionFile pdffile = getDescription();
			
			// Reload the config if the user has permission to do so
			if (cs instanceof Player) {
				Player player = (Player) cs;
				
				if (hasReload(player)) {
					// The timer is rebuilt only after a successful load, so a new check-interval
					// or version-check takes effect without a restart.
					if (cLoad(yml)) {
						checkTimer();
						player.sendMessage(ChatColor.DARK_PURPLE + pdffile.getName() + " was succesfully reloaded");
						log.info("[SRPEX] " + pdffile.getName() + " was succesfully reloaded");
					} else {
						player.sendMessage(ChatColor.DARK_PURPLE + pdffile.getName() + " was not succesfully reloaded");
					}
				} else {
					player.sendMessage(ChatColor.RED + "You do not have permission to do this!");
				}
			} else {
				if (cLoad(yml)) {
					checkTimer();
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] " + pdffile.getName() + " was succesfully reloaded");
				} else {
					cs.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] " + pdffile.getName() + " was not succesfully reloaded");
				}
			}

			return true; // End srpexreload
		}
		
		return false; // No recognized command
	}
	
	// Set a rank from a group to a player
	public void SetRank (String name, String group) {
		// Underscores stand for spaces, which lets a group name containing a space be passed as
		// one argument.
		group = group.replace("_", " ");
		// setGroups with this one-element array replaces all of the user's groups with this group
		// alone.
		PermissionGroup[] groups = {permissionsex.getGroup(group)};
		
		// If an online player matches, their exact name replaces the typed one in the broadcast;
		// otherwise the typed name is used.
		Player player = this.getServer().getPlayer(name);
		if (player == null) {
			permissionsex.getUser(name).setGroups(groups);
		} else {
			permissionsex.getUser(player).setGroups(groups);
			name = player.getName();
		}
		// Takes the display name out of the group's toString, for example "FileGroup(Admin)"
		// becomes "Admin".
		group = permissionsex.getGroup(group).toString().replace("FileGroup(", "").replace(")", "");
		
		if (config.getBoolean("broadcast-rank-change", true)) {
			String message = config.getString("broadcast-message", "+player is now a(n) +group");
			
			message = message.replace("+player", name);
			message = message.replace("+group", group);
			// Turns & into the section sign so that colour codes in the config take effect.
			message = message.replace("&", "§");
			
			this.getServer().broadcastMessage(ChatColor.BLUE + message);
		}
	}
	
	// Return true if the player has permission to set a rank
	public boolean hasSetRank(Player player, String name, String group) {
		Player targetPlayer = this.getServer().getPlayer(name);
		
		// The permission node uses the lowercased group name exactly as it was typed, underscores
		// included.
		String perm = "srpex.setrank." + group.toLowerCase();
		String notP = null;
		if (targetPlayer == null) {
			// Only the target's first group is used, with spaces turned to underscores, for
			// example "srpex.notfrom.Head_Admin".
			notP = "srpex.notfrom." + (permissionsex.getUser(name).getGroupsNames()[0].replace(" ", "_"));
		} else {
			notP = "srpex.notfrom." + (permissionsex.getUser(targetPlayer).getGroupsNames()[0].replace(" ", "_"));
		}
		
		// The notfrom denial is checked first, so it overrides both the setrank node and operator
		// status.
		if (permissionsex.has(player, notP)) {
			return false;
		} else if (permissionsex.has(player, perm)) {
			return true;
		} else if (config.getBoolean("allow-ops-changes", true) && player.isOp()) {
			return true;
		}
		
		return false;
	}
	
	// Return true if the player has permission to reload the config
	public boolean hasReload (Player player) {
		if (permissionsex.has(player, "srpex.reload") || (config.getBoolean("allow-ops-changes", true) && player.isOp())) {
			return true;
		}
		
		return false;
	}
	
	// Return true if the cofig was loaded
	public boolean cLoad(File file) {
		try {
			// Any exception, such as a missing file or invalid YAML, is caught and turned into a
			// false return.
			config.load(file);
			
			return true;
		} catch (Exception e) {
			log.info("[SRPEX] Error loading config!");
		
			return false;
		}
	}
	
	// Check for the latest version
	public String[] versionCheck() {
		PluginDescriptionFile pdffile = getDescription();
		// Starts with the local version in both slots, so a failed fetch leaves the result equal
		// to the running version.
		String latestVersion[] = {
				replaceAllButFirst(pdffile.getVersion(), ".", ""),
				pdffile.getVersion()
		};
	        
		try {
			URL lVer = new URL("http://updates.example/srpexlv");
			URLConnection connect = lVer.openConnection();
			// Each three-second timeout caps how long a caller waits on an unreachable host.
			connect.setConnectTimeout(3000);
			connect.setReadTimeout(3000);
	        InputStreamReader inStream = new InputStreamReader(connect.getInputStream());
	        BufferedReader buff = new BufferedReader(inStream);
	        String fVer = buff.readLine();
	        buff.close();
	        // Slot 0 is normalised through Double, for example "1.2.3" gives 1.23 and then "1.23";
	        // slot 1 keeps the raw text for messages.
	        latestVersion[0] = String.valueOf(Double.valueOf(replaceAllButFirst(fVer, ".", "")));
	        latestVersion[1] = fVer;
		} catch (Exception e) {
			log.warning("[SRPEX] Error checking for new version!");
		}
		
		return latestVersion;
	}
	
	// Replace every occurrence of oldString except the first one
	public static String replaceAllButFirst(String string, String oldString, String newString) {
		// Trace for ("1.2.3", ".", ""): index is 1, fPart is "1.", sPart ".2.3" becomes "23", and
		// the result is "1.23". A string without oldString comes back unchanged.
		int index = string.indexOf(oldString);
		if (index < 0) {
			return string;
		}
		// index + 1 keeps only one character of the match, so oldString is expected to be one
		// character long.
		String fPart = string.substring(0, (index + 1));
		String sPart = string.substring(index);
		string = fPart + sPart.replace(oldString, newString);
		return string;
	}
	
	/**
	 * Restarts the periodic version check from the current config. Callers must load the config
	 * before calling it.
	 */
	public void checkTimer() {
		final PluginDescriptionFile pdffile = getDescription();
		
		cTimer.cancel();
		cTimer = new Timer();
		
		// Returns after the fresh Timer is created, so onDisable still has a timer to cancel.
		if (!config.getBoolean("version-check", true)) {
			return;
		}
		
		// The first run comes after 60000 ms, then it repeats every check-interval seconds, for
		// example 3600 × 1000 = 3,600,000 ms. Each run happens on the Timer's own thread.
		cTimer.scheduleAtFixedRate(new TimerTask(){
	         public void run() {	     
		        double currentVersion = Double.valueOf(replaceAllButFirst(pdffile.getVersion(), ".", ""));
		         
		        String[] lVers = versionCheck();
		        double latestVersion = Double.valueOf(lVers[0]);
		        		
		        if (Double.compare(latestVersion, currentVersion) > 0) {	
					log.warning("[SRPEX] New version " + lVers[1] + " is out!");
					log.warning("[SRPEX] Download it from goo.gl/WGQvG");
					// Only online players holding srpex.version are told; the log gets the notice
					// either way.
					for (Player player: getServer().getOnlinePlayers()) {
						if (permissionsex.has(player, "srpex.version")) {
							player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] New version " + lVers[1] + " is out!");
							player.sendMessage(ChatColor.DARK_PURPLE + "[SRPEX] You can download it from dev.bukkit.org/server-mods/setrankpex");
						}
					}
				}
	         }
	    }, 60000, config.getLong("check-interval", 3600) * 1000);
	}
}
