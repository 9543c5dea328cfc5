package com.example.examplemod.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.TransformingClassLoader;

/**
 * Runs before any class is transformed (the parent loader loads it): a script line "epicfight camera" or
 * "epicfight legacy" puts that generation of the Epic Fight stand-in on the class path, so Mixin and the
 * mod list see it from the start; without one, Epic Fight is absent. Then the script runs.
 */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        // args[0] is the script; every line is scanned, not just the first.
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] words = line.strip().split("\\s+");
            if (!words[0].equals("epicfight") || words[1].equals("none")) continue;
            // The property for the named generation must hold its jars joined by the path
            // separator.
            for (String jar : System.getProperty("example.epicfight." + words[1]).split(File.pathSeparator))
                TransformingClassLoader.instance().appendToClassPathForInstrumentation(jar);
        }
        // SessionScript is looked up by name only after the jars are appended, so nothing from the
        // script links before Epic Fight is in place.
        Class.forName("com.example.examplemod.example.SessionScript", true, ClassLoader.getSystemClassLoader())
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
