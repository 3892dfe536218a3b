package org.bukkit;

import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

// Runs the stand-in server as its start does, in a new folder under the working directory, for the parts' tests.
// The update address is reached through http.proxyHost and http.proxyPort at a server on 127.0.0.1 that serves latest,
// and never answers while latest is empty.
public final class ServerRun {
	public static String latest;
	public static Path dir;
	private static HttpServer updates;

	// Writes the files that are not null, types the lines, waits, then ends the input; returns what the server printed
	// until it ended, or until it was ended 20 seconds later
	public static String run(String permissions, String config, long waitMillis, String... lines) throws Exception {
		if (updates == null) {
			updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			updates.createContext("/", exchange -> {
				if (latest == null) {
					exchange.sendResponseHeaders(404, -1);
				} else if (latest.isEmpty()) {
					return;
				} else {
					byte[] body = latest.getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			});
			updates.start();
		}
		dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "server");
		write("plugins/PermissionsEx/permissions.yml", permissions);
		write("plugins/SetRankPEX/config.yml", config);
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + updates.getAddress().getPort(),
				"-cp", System.getProperty("java.class.path"), "org.bukkit.Server")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		try (Writer input = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
			input.write(String.join("\n", lines) + "\n");
			input.flush();
			Thread.sleep(waitMillis);
		}
		if (!server.waitFor(20, TimeUnit.SECONDS)) {
			server.destroy();
		}
		return Files.readString(dir.resolve("console.txt"));
	}

	public static void assertHas(String out, String... texts) {
		for (String text : texts) {
			if (!out.contains(text)) {
				throw new AssertionError("no '" + text + "' in:\n" + out);
			}
		}
	}

	private static void write(String file, String text) throws Exception {
		if (text != null) {
			Files.createDirectories(dir.resolve(file).getParent());
			Files.writeString(dir.resolve(file), text);
		}
	}
}
