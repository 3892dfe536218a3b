// Stand-in for a Minecraft server running Bukkit: it enables PermissionsEx and the plug-in that the plugin.yml on the
// class path names, then reads console lines from standard input:
//   setrank bob Admin   a console command (with or without '/')
//   join NAME           brings a player online and prints the join message
//   op NAME             makes a player an operator
//   NAME: LINE          types LINE as that online player
//   reload              disables the plug-in and enables a new one of its class, as a server's reload does
//   stop                disables the plug-in and ends the server, as the end of input does
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Server {
	private static final Logger log = Logger.getLogger("Minecraft");

	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<>();
	private final CopyOnWriteArrayList<Player> online = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		log.setUseParentHandlers(false);
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		Server server = new Server();
		server.enable(new PermissionsEx(), new PluginDescriptionFile(new StringReader("name: PermissionsEx\nversion: '1.0'")));
		PluginDescriptionFile description = new PluginDescriptionFile(new InputStreamReader(
				ClassLoader.getSystemResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
		JavaPlugin plugin = server.enableNew(description);

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
			try {
				if (line.trim().equals("reload")) {
					server.pluginManager.disablePlugin(plugin);
					plugin = server.enableNew(description);
				} else {
					server.consoleLine(plugin, line.trim());
				}
			} catch (Exception e) {
				log.severe("Error on console line '" + line + "': " + e);
			}
		}
		server.pluginManager.disablePlugin(plugin);
		System.exit(0);
	}

	private JavaPlugin enableNew(PluginDescriptionFile description) throws ReflectiveOperationException {
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		enable(plugin, description);
		return plugin;
	}

	private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description);
		pluginManager.addPlugin(plugin);
		plugin.onEnable();
	}

	private void consoleLine(JavaPlugin plugin, String line) throws ReflectiveOperationException {
		String[] words = line.split("\\s+");
		if (words.length == 2 && words[0].equals("join")) {
			Player player = known(words[1]);
			online.addIfAbsent(player);
			PlayerJoinEvent event = new PlayerJoinEvent(player);
			pluginManager.callEvent(event);
			System.out.println(event.getJoinMessage());
		} else if (words.length == 2 && words[0].equals("op")) {
			known(words[1]).setOp(true);
		} else if (words[0].endsWith(":")) {
			Player player = getPlayer(words[0].substring(0, words[0].length() - 1));
			if (player == null) {
				System.out.println(words[0] + " is not online");
			} else {
				dispatch(plugin, player, line.substring(words[0].length()).trim());
			}
		} else {
			dispatch(plugin, System.out::println, line);
		}
	}

	// The player of this name that the server knows, online or not, made on first use
	private Player known(String name) {
		return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
	}

	// Hands a command to the plug-in that names it in plugin.yml, and shows the usage when it answers false
	private void dispatch(JavaPlugin plugin, CommandSender sender, String line) {
		String[] words = line.replaceFirst("^/", "").split("\\s+");
		for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
			if (command.getKey().equalsIgnoreCase(words[0])) {
				if (!plugin.onCommand(sender, new Command(command.getKey()), words[0], Arrays.copyOfRange(words, 1, words.length))) {
					// Usage prints as written here, while Bukkit replaces <command> in it with the
					// label used.
					sender.sendMessage(String.valueOf(command.getValue().get("usage")));
				}
				return;
			}
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Names must match whole here, ignoring case, while Bukkit's getPlayer also accepts the start
	 * of a name.
	 */
	public Player getPlayer(String name) {
		for (Player player : online) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public List<Player> getOnlinePlayers() {
		return online;
	}

	/**
	 * The message is only printed once here, while Bukkit also sends it to online players with the
	 * broadcast permission.
	 */
	public void broadcastMessage(String message) {
		System.out.println(message);
	}
}
