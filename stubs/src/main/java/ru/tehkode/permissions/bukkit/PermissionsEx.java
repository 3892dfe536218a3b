// Stand-in for the PermissionsEx plug-in: on enable it reads plugins/PermissionsEx/permissions.yml.
package ru.tehkode.permissions.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

public class PermissionsEx extends JavaPlugin {
	private static PermissionManager manager;

	@Override
	public void onEnable() {
		try {
			manager = new PermissionManager(new File("plugins/PermissionsEx/permissions.yml"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static PermissionManager getPermissionManager() {
		// Null until onEnable here; PermissionsEx throws when it is not enabled.
		return manager;
	}
}
