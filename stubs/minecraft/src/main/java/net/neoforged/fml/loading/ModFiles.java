// Stand-in for FML's mod file discovery: the class-path roots holding META-INF/neoforge.mods.toml.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public final class ModFiles {
    /** A mod file: its root (a directory, or the root of a jar's file system), its mod ids and mixin configs. */
    public record ModFile(Path root, List<String> modIds, List<String> mixinConfigs) {}

    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static List<ModFile> files;

    private ModFiles() {}

    /** Every class-path root holding META-INF/neoforge.mods.toml (found as resources, so manifest class paths count). */
    public static synchronized List<ModFile> all() {
        if (files != null) return files;
        ClassLoader loader = TransformingClassLoader.instance() != null ? TransformingClassLoader.instance() : ModFiles.class.getClassLoader();
        List<ModFile> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(TOML))) {
                String s = url.toString();
                Path root = s.startsWith("jar:")
                        ? FileSystems.newFileSystem(Path.of(URI.create(s.substring(4, s.indexOf("!/"))))).getPath("/")
                        : Path.of(URI.create(s.substring(0, s.length() - TOML.length())));
                Config config;
                try (Reader reader = Files.newBufferedReader(root.resolve(TOML))) { config = new TomlParser().parse(reader); }
                found.add(new ModFile(root, values(config, "mods", "modId"), values(config, "mixins", "config")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the mod files", e);
        }
        return files = List.copyOf(found);
    }

    private static List<String> values(Config config, String table, String key) {
        List<String> out = new ArrayList<>();
        List<Config> list = config.get(table);
        if (list != null) for (Config entry : list) if (entry.get(key) != null) out.add(entry.get(key).toString());
        return out;
    }
}
