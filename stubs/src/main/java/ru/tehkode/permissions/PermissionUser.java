// Stand-in for PermissionsEx's PermissionUser: a user's groups (the default group when none is set) and own permissions.
package ru.tehkode.permissions;

import java.util.List;

public class PermissionUser {
	private final PermissionManager manager;
	final List<String> permissions;
	private PermissionGroup[] groups;

	PermissionUser(PermissionManager manager, List<String> permissions, PermissionGroup[] groups) {
		this.manager = manager;
		this.permissions = permissions;
		this.groups = groups;
	}

	PermissionGroup[] getGroups() {
		return groups.length > 0 ? groups : new PermissionGroup[] {manager.getDefaultGroup()};
	}

	/**
	 * Only direct groups count here; PermissionsEx's inGroup also follows inheritance.
	 */
	public boolean inGroup(String group) {
		for (PermissionGroup each : getGroups()) {
			if (each.name.equalsIgnoreCase(group)) {
				return true;
			}
		}
		return false;
	}

	public String[] getGroupsNames() {
		PermissionGroup[] all = getGroups();
		String[] names = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			names[i] = all[i].name;
		}
		return names;
	}

	public void setGroups(PermissionGroup[] groups) {
		this.groups = groups;
	}
}
