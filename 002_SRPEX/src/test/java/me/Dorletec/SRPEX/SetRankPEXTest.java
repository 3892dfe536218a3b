/*
 * Each test runs the server process through ServerRun.run with PERMISSIONS, an optional config.yml
 * and console lines, then checks the printed text with assertHas. A line "name: command" acts as
 * that player once joined. This version's messages carry the §e[SRPEX] prefix, and its default
 * config names the admin and owner groups.
 */
package me.Dorletec.SRPEX;

import static org.bukkit.ServerRun.assertHas;
import static org.bukkit.ServerRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.bukkit.ServerRun;
import org.junit.jupiter.api.Test;

// The jobs of the early SetRankPEX, run through the stand-in server.
class SetRankPEXTest {
	/**
	 * bob holds only srpex.setrank.vip, carl gets srpex.setrank.* from Mod, owen holds srpex.*,
	 * and dave, in Default, holds nothing.
	 */
	static final String PERMISSIONS = "groups: {Default: {default: true}, Admin: {permissions: [srpex.reload]}, Owner: {}, Mod: {permissions: [srpex.setrank.*]}}\n"
			+ "users: {bob: {group: [Admin], permissions: [srpex.setrank.vip]}, carl: {group: [Mod]}, owen: {group: [Owner], permissions: [srpex.*]}}";

	@Test
	void enableWritesAndLoadsItsDefaultConfig() throws Exception {
		String out = run(PERMISSIONS, null, 0);
		assertHas(out, "[SRPEX] Found PermissionsEx v1.0 and is good to go", "[SRPEX] SetRankPEX v1.0 is now enabled.");
		assertHas(Files.readString(ServerRun.dir.resolve("plugins/SetRankPEX/config.yml")), "admin-group: 'Admin'", "owner-group: 'Owner'");
	}

	@Test
	void disableOnStop() throws Exception {
		assertHas(run(PERMISSIONS, null, 0, "stop"), "[SRPEX] SetRankPEX is now disabled.");
	}

	@Test
	void setrankFromConsoleSetsGroupAndBroadcasts() throws Exception {
		// A single argument makes onCommand answer false, so the usage from plugin.yml prints.
		String out = run(PERMISSIONS, null, 0, "setrank dave Admin", "join dave", "setrank dave");
		assertHas(out, "§e[SRPEX] §9dave is now a(n) Admin", "[SRPEX] Admin dave joined the game.", "/setrank <player> <group>");
	}

	@Test
	void setrankFromPlayersWithTheNodesOrAsOperator() throws Exception {
		// Each setter relies on another grant: bob his own vip node, carl Mod's srpex.setrank.*,
		// owen srpex.*; dave is refused until op makes him an operator.
		String out = run(PERMISSIONS, null, 0, "join bob", "join carl", "join owen", "join dave",
				"bob: setrank erin vip", "carl: setrank fay mod", "owen: setrank gus owner", "dave: setrank hal mod", "op dave", "dave: setrank ian mod");
		assertHas(out, "erin is now a(n) vip", "fay is now a(n) mod", "gus is now a(n) owner",
				"[dave] §e[SRPEX] §cYou do not have permission to do this!", "ian is now a(n) mod");
		assertFalse(out.contains("hal is now"));
		out = run(PERMISSIONS, "allow-ops-changes: false", 0, "op dave", "join dave", "dave: setrank ian mod");
		assertHas(out, "[dave] §e[SRPEX] §cYou do not have permission to do this!");
	}

	@Test
	void srpexreloadFromConsoleAndPlayersWithTheNodes() throws Exception {
		String out = run(PERMISSIONS, null, 0, "srpexreload", "join bob", "bob: srpexreload", "join owen", "owen: srpexreload", "join dave", "dave: srpexreload");
		assertHas(out, "§e[SRPEX] SetRankPEX was succesfully reloaded", "[bob] §e[SRPEX] SetRankPEX was succesfully reloaded",
				"[owen] §e[SRPEX] SetRankPEX was succesfully reloaded", "[dave] §e[SRPEX] §cYou do not have permission to do this!");
		// The unclosed list makes config.yml malformed, so bob's reload fails.
		assertHas(run(PERMISSIONS, "owner-group: [unclosed", 0, "join bob", "bob: srpexreload"), "[bob] §e[SRPEX] SetRankPEX was not succesfully reloaded");
	}

	@Test
	void joinAnnouncesAdminAndOwner() throws Exception {
		// Members of the configured admin and owner groups get their group named on join; dave
		// keeps the plain yellow message.
		String out = run(PERMISSIONS, null, 0, "join bob", "join owen", "join dave");
		assertHas(out, "§e[SRPEX] Admin bob joined the game.", "§e[SRPEX] Owner owen joined the game.", "§edave joined the game.");
	}
}
