// Stand-in for PermissionsEx's PermissionManager: groups and users read from permissions.yml, names matched ignoring case.
package ru.tehkode.permissions;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public class PermissionManager {
	private final Map<String, PermissionGroup> groups = new HashMap<>();
	private final Map<String, PermissionUser> users = new HashMap<>();
	private String defaultGroup = "default";

	// Reads groups: {NAME: {default: true, permissions: [...]}} and users: {NAME: {group: [...], permissions: [...]}}
	public PermissionManager(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		Map<String, Map<String, Map<String, Object>>> yaml;
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			yaml = new Yaml().load(reader);
		}
		yaml.getOrDefault("groups", Map.of()).forEach((name, group) -> {
			groups.put(name.toLowerCase(), new PermissionGroup(name, list(group, "permissions")));
			if (group != null && Boolean.TRUE.equals(group.get("default"))) {
				defaultGroup = name;
			}
		});
		yaml.getOrDefault("users", Map.of()).forEach((name, user) -> {
			PermissionGroup[] memberOf = list(user, "group").stream().map(this::getGroup).toArray(PermissionGroup[]::new);
			users.put(name.toLowerCase(), new PermissionUser(this, list(user, "permissions"), memberOf));
		});
	}

	private static List<String> list(Map<String, Object> entry, String key) {
		List<String> list = new ArrayList<>();
		if (entry != null && entry.get(key) instanceof List<?> values) {
			values.forEach(value -> list.add(String.valueOf(value)));
		}
		return list;
	}

	PermissionGroup getDefaultGroup() {
		return getGroup(defaultGroup);
	}

	public PermissionGroup getGroup(String name) {
		return groups.computeIfAbsent(name.toLowerCase(), key -> new PermissionGroup(name, new ArrayList<>()));
	}

	public PermissionUser getUser(String name) {
		return users.computeIfAbsent(name.toLowerCase(), key -> new PermissionUser(this, new ArrayList<>(), new PermissionGroup[0]));
	}

	public PermissionUser getUser(Player player) {
		return getUser(player.getName());
	}

	// True when the player or one of its groups holds the node as written
	public boolean has(Player player, String node) {
		PermissionUser user = getUser(player);
		List<String> held = new ArrayList<>(user.permissions);
		// Only the user's direct groups are read; PermissionsEx also follows group inheritance.
		for (PermissionGroup group : user.getGroups()) {
			held.addAll(group.permissions);
		}
		// Unlike PermissionsEx, which lets wildcard nodes such as srpex.* grant the nodes beneath
		// them, a node here grants only itself.
		return held.stream().anyMatch(node::equalsIgnoreCase);
	}
}
