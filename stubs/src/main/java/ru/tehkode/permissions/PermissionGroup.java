// Stand-in for PermissionsEx's PermissionGroup: a group of permissions.yml under its stored name.
package ru.tehkode.permissions;

import java.util.List;

public class PermissionGroup {
	final String name;
	final List<String> permissions;

	PermissionGroup(String name, List<String> permissions) {
		this.name = name;
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		return "FileGroup(" + name + ")";
	}
}
