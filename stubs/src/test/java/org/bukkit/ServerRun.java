package org.bukkit;

import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

// Runs the stand-in server as its start does, in a new folder under the working directory, for the parts' tests.
// The update address is reached through http.proxyHost and http.proxyPort at a server on 127.0.0.1 that serves latest.
public final class ServerRun {
	public static String latest;
	public static Path dir;
	private static HttpServer updates;

	// Writes the files that are not null, types the lines, waits, then ends the input; returns what the server printed
	public static String run(String permissions, String config, long waitMillis, String... lines) throws Exception {
		if (updates == null) {
			updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			updates.createContext("/", exchange -> {
				if (latest == null) {
					exchange.sendResponseHeaders(404, -1);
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
				.directory(dir.toFile()).redirectErrorStream(true).start();
		try (Writer input = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
			input.write(String.join("\n", lines) + "\n");
			input.flush();
			Thread.sleep(waitMillis);
		}
		return new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
