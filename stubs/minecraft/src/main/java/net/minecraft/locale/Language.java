// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations read from every assets/*/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;

public class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                List<String> namespaces = new ArrayList<>();
                if (root.getProtocol().equals("jar")) {
                    ((JarURLConnection) root.openConnection()).getJarFile().stream().map(e -> e.getName())
                            .filter(n -> n.matches("assets/[^/]+/lang/en_us\\.json"))
                            .forEach(n -> namespaces.add(n.split("/")[1]));
                } else if (root.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.filter(d -> Files.isRegularFile(d.resolve("lang/en_us.json")))
                                .forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                }
                String base = root.toString().replaceAll("/$", "");
                for (String ns : namespaces) read(URI.create(base + "/" + ns + "/lang/en_us.json").toURL());
            }
        } catch (Exception e) {
            // Any failure to list or parse a language file makes getInstance throw; Minecraft's
            // loader logs a bad file and keeps going.
            throw new IllegalStateException("Could not read language files", e);
        }
    }

    private void read(URL url) throws Exception {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            new JsonParser().parse(reader).getAsJsonObject().entrySet()
                    .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }
}
