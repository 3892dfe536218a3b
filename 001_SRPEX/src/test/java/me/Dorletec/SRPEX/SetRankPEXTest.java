/*
 * Each test runs the server as its own process through ServerRun.run, with PERMISSIONS as
 * permissions.yml, an optional config.yml and console lines typed in order, then searches the
 * printed text with assertHas. A line "name: command" is typed by that player, who must join
 * first. ServerRun.latest is static and picks the local update server's answer: null gives 404, an
 * empty string no answer, and other text is served as the latest version.
 */
package me.Dorletec.SRPEX;

import static org.bukkit.ServerRun.assertHas;
import static org.bukkit.ServerRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.bukkit.ServerRun;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The jobs of the later SetRankPEX, run through the stand-in server; 003_SRPEX runs these tests too.
class SetRankPEXTest {
	/**
	 * Default is the default group, so users with no group set, such as dave, erin and carl, count
	 * as its members; bob gets srpex.reload and srpex.version from Admin.
	 */
	static final String PERMISSIONS = "groups: {Default: {default: true}, Admin: {permissions: [srpex.reload, srpex.version]}, Mod: {}}\n"
			+ "users: {bob: {group: [Admin], permissions: [srpex.setrank.mod]}, carl: {permissions: [srpex.setrank.mod, srpex.notfrom.Default]}}";

	@BeforeEach
	void serveNoVersion() {
		// latest is static, so a value set by one test would otherwise reach the next.
		ServerRun.latest = null;
	}

	@Test
	void enableWritesAndLoadsDefaultConfig() throws Exception {
		// No config.yml is written, so the file checked below holds only what the plug-in wrote
		// itself.
		String out = run(PERMISSIONS, null, 0);
		assertHas(out, "[SRPEX] Found PermissionsEx v1.0 and is good to go", "[SRPEX] SetRankPEX v1.2.1 is now enabled.");
		assertHas(Files.readString(ServerRun.dir.resolve("plugins/SetRankPEX/config.yml")), "allow-ops-changes: true", "check-interval: 3600");
	}

	@Test
	void disableOnStop() throws Exception {
		assertHas(run(PERMISSIONS, null, 0, "stop"), "[SRPEX] SetRankPEX is now disabled.");
	}

	@Test
	void setrankFromConsoleSetsGroupAndBroadcastsItsStoredName() throws Exception {
		// "admin" comes back as the stored name Admin, and dave's join line then names his rank;
		// Super_Mod is no stored group and prints with a space.
		String out = run(PERMISSIONS, null, 0, "setrank dave admin", "join dave", "/setrank erin Super_Mod");
		assertHas(out, "dave is now a(n) Admin", "Admin dave joined the game.", "erin is now a(n) Super Mod");
		assertFalse(run(PERMISSIONS, "broadcast-rank-change: false", 0, "setrank dave admin").contains("is now a(n)"));
	}

	@Test
	void wrongNumberOfArgumentsPrintsUsage() throws Exception {
		// One argument too few, or one too many, makes onCommand answer false, so the server
		// prints each usage.
		assertHas(run(PERMISSIONS, null, 0, "setrank dave", "srpexreload now"), "/setrank <player> <group>", "/srpexreload");
	}

	@Test
	void setrankFromPlayerNeedsItsGroupsNode() throws Exception {
		String out = run(PERMISSIONS, null, 0, "join bob", "join dave", "bob: setrank dave mod", "dave: setrank bob mod");
		assertHas(out, "dave is now a(n) Mod", "[dave] §cYou do not have permission to do this!");
	}

	@Test
	void notfromWinsAndOperatorsOnlyWhileAllowed() throws Exception {
		// carl holds srpex.setrank.mod yet is refused, since he also holds srpex.notfrom.Default
		// and is in Default; dave holds no node but, as an operator, sets Admin.
		String out = run(PERMISSIONS, null, 0, "join carl", "carl: setrank erin mod", "op dave", "join dave", "dave: setrank erin admin");
		assertHas(out, "[carl] §cYou do not have permission to do this!", "erin is now a(n) Admin");
		out = run(PERMISSIONS, "allow-ops-changes: false", 0, "op dave", "join dave", "dave: setrank erin admin", "dave: srpexreload");
		assertHas(out, "[dave] §cYou do not have permission to do this!");
		assertFalse(out.contains("is now a(n)") || out.contains("reloaded"));
	}

	@Test
	void srpexreloadFromConsoleAndPlayersWithTheNode() throws Exception {
		String out = run(PERMISSIONS, null, 0, "srpexreload", "join bob", "bob: srpexreload", "join dave", "dave: srpexreload");
		assertHas(out, "[SRPEX] SetRankPEX was succesfully reloaded", "[bob] §5SetRankPEX was succesfully reloaded",
				"[dave] §cYou do not have permission to do this!");
	}

	@Test
	void malformedConfigIsNotReloaded() throws Exception {
		// The unclosed list is malformed YAML, so loading config.yml again fails.
		assertHas(run(PERMISSIONS, "broadcast-message: [unclosed", 0, "srpexreload"), "[SRPEX] SetRankPEX was not succesfully reloaded");
	}

	@Test
	void srpexversionTellsOfNewerVersion() throws Exception {
		ServerRun.latest = "9.9";
		String out = run(PERMISSIONS, null, 0, "srpexversion", "join dave", "dave: srpexversion");
		assertHas(out, "§5[SRPEX] New version 9.9 is out!", "§5[SRPEX] Download it from goo.gl/WGQvG", "[dave] §cYou do not have permission");
	}

	@Test
	void unreachableOrOlderVersionIsUpToDate() throws Exception {
		// latest is null, so the update server answers 404: an error prints, yet the version still
		// counts as up to date.
		String out = run(PERMISSIONS, null, 0, "srpexversion");
		assertHas(out, "[SRPEX] Error checking for new version!", "§5[SRPEX] SetRankPEX is up to date");
		// 1.2 is older than the running 1.2.1, so bob hears of no new version.
		ServerRun.latest = "1.2";
		out = run(PERMISSIONS, null, 0, "join bob", "bob: srpexversion");
		assertHas(out, "[bob] §5[SRPEX] SetRankPEX is up to date");
		assertFalse(out.contains("New version"));
	}

	@Test
	void joinTellsOfNewerVersionAndAnnouncesRank() throws Exception {
		ServerRun.latest = "9.9";
		// Admin is in announce-ranks, so bob's join line is ranks-message with +rank, +player and
		// &c turned into Admin, bob and §c, after the §e; dave in Default gets no message.
		String out = run(PERMISSIONS, "announce-ranks: [Mod, Admin]\nranks-message: '&c+rank +player is here'", 0, "join bob", "join dave");
		assertHas(out, "[bob] §5[SRPEX] New version 9.9 is out!", "§e§cAdmin bob is here", "§edave joined the game.");
		assertFalse(out.contains("[dave]"));
		// An empty latest gets no answer, which ends in the error message.
		ServerRun.latest = "";
		assertHas(run(PERMISSIONS, null, 0, "join bob", "setrank dave admin"), "[SRPEX] Error checking for new version!", "dave is now a(n) Admin");
	}

	@Test
	void timerTellsOfNewerVersionAfterAMinuteOncePerEnable() throws Exception {
		ServerRun.latest = "9.9";
		String out = run(PERMISSIONS, null, 61000, "reload", "join bob");
		assertHas(out, "[WARNING] [SRPEX] New version 9.9 is out!", "[bob] §5[SRPEX] You can download it from dev.bukkit.org/server-mods/setrankpex");
		// An equal first and last index means the warning printed once, though reload enabled the
		// plug-in twice.
		assertEquals(out.indexOf("[WARNING] [SRPEX] New version"), out.lastIndexOf("[WARNING] [SRPEX] New version"), out);
	}
}
