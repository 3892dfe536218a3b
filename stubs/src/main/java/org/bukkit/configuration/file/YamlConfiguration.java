// Stand-in for the Bukkit API's YamlConfiguration: a flat YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
	/**
	 * Keys are top-level only here; Bukkit reads a dotted path through nested sections.
	 */
	private Map<?, ?> values = new LinkedHashMap<>();

	// Throws on a missing or malformed file, keeping the values loaded before
	public void load(File file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			Object loaded = new Yaml().load(reader);
			if (loaded != null && !(loaded instanceof Map)) {
				throw new IOException(file + " does not hold a map of settings");
			}
			values = loaded == null ? new LinkedHashMap<>() : (Map<?, ?>) loaded;
		}
	}

	public String getString(String path, String def) {
		// A number or boolean gives def here; Bukkit returns the value's text instead.
		return values.get(path) instanceof String value ? value : def;
	}

	public boolean getBoolean(String path, boolean def) {
		return values.get(path) instanceof Boolean value ? value : def;
	}

	public long getLong(String path, long def) {
		return values.get(path) instanceof Number value ? value.longValue() : def;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (values.get(path) instanceof List<?> value) {
			value.forEach(item -> list.add(String.valueOf(item)));
		}
		return list;
	}
}
