/*
 * Plugin entry point that connects to PermissionsEx, writes a default config on first run, loads
 * it, and registers the join listener that reads the same config. The setrank command replaces a
 * player's groups with one named group and can broadcast the change, while srpexreload reloads the
 * config. Players must pass PermissionsEx node checks, with operators as a fallback when
 * allow-ops-changes is on, and non-player senders skip the checks. cLoad records its outcome in a
 * flag that the reload replies read right after calling it.
 */
package me.Dorletec.SRPEX;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
	 * Shared with JoinPlayerListener, which reads group names from it; until cLoad succeeds it
	 * holds nothing, so every getter returns its default.
	 */
	protected final YamlConfiguration config = new YamlConfiguration();
	public PermissionManager permissionsex;
	public static SetRankPEX plugin;
	public final Logger log = Logger.getLogger("Minecraft");
	public final File dir = new File("plugins/SetRankPEX");
	public final File yml = new File(dir, "config.yml");
	private boolean lError = false;
	/**
	 * Built during field initialization with this instance, but only registered in onEnable after
	 * the config has been loaded.
	 */
	private final JoinPlayerListener joinListener = new JoinPlayerListener(this);

	@Override
	public void onDisable() {
		//Output disabled message to console.
		PluginDescriptionFile pdffile = this.getDescription();
		log.info("[SRPEX] " + pdffile.getName() + " is now disabled.");

	}

	@Override
	public void onEnable() {
		// The permission manager must be set before the listener is registered, since joins and
		// commands call it directly.
		setupPermissions();
		// Defaults are written only when the file is missing, so an existing config is never
		// overwritten.
		if (!yml.exists()) {
			firstRunSettings();
		}
		cLoad(yml);

		PluginManager pm = this.getServer().getPluginManager();

		pm.registerEvents(joinListener, this);


		// Informs that the plugin is enabled.
		PluginDescriptionFile pdffile = this.getDescription();
		
		log.info("[SRPEX] " + pdffile.getFullName() + " is now enabled.");
		
	}

	/**
	 * Attempts to load PEX.
	 */
	private void setupPermissions() {
		Plugin permissionsPlugin = this.getServer().getPluginManager().getPlugin("PermissionsEx");

		permissionsex = PermissionsEx.getPermissionManager();
		log.info("[SRPEX] Found " + permissionsPlugin.getDescription().getFullName() + " and is good to go");
	}

	private void firstRunSettings(){
		try{
			dir.mkdir();

			FileWriter fstream = new FileWriter(yml);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("allow-ops-changes: true" + "\n");
			out.write("broadcast-rank-change: true" + "\n");
			out.write("broadcast-message: '+player is now a(n) +group'" + "\n");
			out.write("admin-group: 'Admin'" + "\n");
			out.write("owner-group: 'Owner'");
			out.close();

		}catch(Exception e){
			log.severe("[SRPEX] Failed to create config file!");
		}
	}

	/**
	 * Executed when a /<command> is entered
	 */


	@Override
	public boolean onCommand(CommandSender cs, Command cmd, String alias, String[] args) {
		// If the player has permission, process the command
		if (cmd.getName().equalsIgnoreCase("setrank")) {
			// Example: /setrank Steve Mod_Team gives the arguments Steve and Mod_Team; any other
			// count returns false so Bukkit shows the usage text.
			if (args.length != 2) {//setrank <playername> <groupname>
				return false;
			}
			else if (cs instanceof Player) {//If not from the console then check permissions unless allow-ops-changes true
				Player player = (Player) cs;
				if (hasSetRank(player, args[1]) == true) {
					SetRank(cs, args[0], args[1]);
				}
				else if(config.getBoolean("allow-ops-changes", true) && player.isOp()==true){
					SetRank(cs, args[0], args[1]);
				}
				else{
					cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + ChatColor.RED + "You do not have permission to do this!");
				}
			}
			else {//From the console, no need to check perm
				SetRank(cs, args[0], args[1]);
			}
			return true;
		}	
		else if(cmd.getName().equalsIgnoreCase("srpexreload")){
			if(args.length > 0){
				return false;
			}
			PluginDescriptionFile pdffile = this.getDescription();
			if (cs instanceof Player) {//If not from the console then check permissions unless allow-ops-changes true
				Player player = (Player) cs;
				if (hasReload(player) == true) {
					cLoad(yml);
					// lError was just set by cLoad, so it reflects this reload only.
					if(!lError){cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + pdffile.getName() + " was succesfully reloaded"); log.info("[SRPEX] " + pdffile.getName() + " was succesfully reloaded");}
					else{cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + pdffile.getName() + " was not succesfully reloaded");}
				}
				else if(config.getBoolean("allow-ops-changes", true) && player.isOp()==true){
					cLoad(yml);
					if(!lError){cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + pdffile.getName() + " was succesfully reloaded"); log.info("[SRPEX] " + pdffile.getName() + " was succesfully reloaded");}
					else{cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + pdffile.getName() + " was not succesfully reloaded");}
				}
				else{
					cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + ChatColor.RED + "You do not have permission to do this!");
				}

			}
			else{
				cLoad(yml);
				if(!lError){cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + pdffile.getName() + " was succesfully reloaded"); log.info("[SRPEX] " + pdffile.getName() + " was succesfully reloaded");}
				else{cs.sendMessage(ChatColor.YELLOW + "[SRPEX] " + pdffile.getName() + " was not succesfully reloaded");}
			}
			return true;
		}

		return false;
	}

	/**
	 * Change player rank from input
	 */
	public void SetRank(CommandSender cs, String Name, String Group) {

		// Underscores let a group name with spaces pass as one argument: Mod_Team becomes Mod
		// Team, and that spaced name is also used in the broadcast.
		Group = Group.replace("_", " ");
		PermissionGroup[] groups = new PermissionGroup[]{permissionsex.getGroup(Group)};
		// setGroups replaces all of the user's groups with this single one instead of adding to
		// them.
		permissionsex.getUser(Name).setGroups(groups);

		//Broadcast message if true
		if(config.getBoolean("broadcast-rank-change", true)){
			// Example: with the default template, Steve and Mod Team give "Steve is now a(n) Mod
			// Team"; any & is then turned into the section sign Minecraft uses for colour codes.
			String message = config.getString("broadcast-message", "+player is now a(n) +group");
			message = message.replace("+player", Name);
			message = message.replace("+group", Group);
			message = message.replace("&", "\u00a7");
			getServer().broadcastMessage(ChatColor.YELLOW + "[SRPEX] " + ChatColor.BLUE + message);
		}

	}

	public boolean hasSetRank(Player player, String group) {
		// The node is built from the lowercased argument before underscores are replaced, so
		// Mod_Team needs srpex.setrank.mod_team; the wildcard nodes below grant every group.
		String perms = "srpex.setrank." + group.toLowerCase();

		if (permissionsex.has(player, perms)) {
			return true;
		}
		else if (permissionsex.has(player, "srpex.setrank.*")) {
			return true;
		}	
		else if (permissionsex.has(player, "srpex.*")) {
			return true;
		}
		else return false;
	}
	public boolean hasReload(Player player) {

		if (permissionsex.has(player, "srpex.reload")) {
			return true;
		}	
		else if (permissionsex.has(player, "srpex.*")) {
			return true;
		}
		else return false;
	}

	/**
	 * Sets lError on both paths so callers can read the outcome of this call right after it; a
	 * missing or unparsable file counts as an error.
	 */
	public void cLoad(File file){
		try {
			config.load(file);
		} catch (Exception e) {
			log.info("[SRPEX] Error loading config!");
			lError = true;
			return;
		}
		lError = false;
	}

}
