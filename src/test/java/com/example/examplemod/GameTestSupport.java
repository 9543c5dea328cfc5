// Test support: boots the stand-in game host with the mod once per test JVM, in a fresh game directory.
package com.example.examplemod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.neoforged.fml.loading.game.GameHost;

final class GameTestSupport {
    private GameTestSupport() {}

    /** The booted game; the game directory is target/test-game (or -Dexamplemod.gameDir), emptied before the boot. */
    static synchronized GameHost game() {
        // The property is set once, so the directory is emptied only on the first call in a JVM.
        if (System.getProperty("examplemod.gameDir") == null) {
            Path dir = Path.of("target", "test-game").toAbsolutePath();
            try (Stream<Path> old = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
                // Reverse order deletes children before their directories, since the walk lists
                // each directory before its contents.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) { throw new UncheckedIOException(e); }
            System.setProperty("examplemod.gameDir", dir.toString());
        }
        return GameHost.boot();
    }
}
