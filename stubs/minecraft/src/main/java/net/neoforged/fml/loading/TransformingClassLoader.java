// Stand-in for FML's transforming class loader: loads the game, the mods and their tests child-first, applying mixins.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Child-first (and transforming) for the class-name prefixes in {@link #RULES}; everything else goes to the parent.
 * A rule "+p" loads names starting with p here, "-p" leaves them to the parent; the longest matching prefix wins.
 * More rules may be given in the system property {@code examplemod.loader.rules} (comma separated), read lazily.
 */
public class TransformingClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private static final String[] RULES = {
            "+net.minecraft.", "+com.mojang.", "+net.neoforged.", "-net.neoforged.bus.",
            "-net.neoforged.fml.loading.", "+net.neoforged.fml.loading.game.",
            "+com.example.", "-com.example.examplemod.mixin.",
            "+yesman.", "+com.simibubi.", "+dev.ryanhcode.", "+dev.leo."};
    private static volatile TransformingClassLoader instance;

    private final List<String> mixinPackages = Collections.synchronizedList(new ArrayList<>());
    private volatile String[] rules;
    private volatile IMixinTransformer transformer;
    private boolean booting;

    public TransformingClassLoader(ClassLoader parent) {
        super("examplemod-transforming", classPath(), parent);
        instance = this;
        // The served event bus logs through log4j-api: its simple logger, without the "no implementation" warning.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    /** The live loader (the system class loader when installed with -Djava.system.class.loader). */
    public static TransformingClassLoader instance() { return instance; }

    private static URL[] classPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try { urls.add(new File(entry).toURI().toURL()); } catch (MalformedURLException e) { throw new IllegalStateException(e); }
        }
        return urls.toArray(URL[]::new);
    }

    /** Lets a -javaagent append to the class path when this is the system class loader. */
    public void appendToClassPathForInstrumentation(String path) throws MalformedURLException {
        addURL(new File(path).toURI().toURL());
    }

    /** True when this loader loads (and transforms) the class itself. */
    public boolean transforms(String name) {
        String[] all = rules;
        if (all == null) {
            List<String> list = new ArrayList<>(List.of(RULES));
            for (String extra : System.getProperty("examplemod.loader.rules", "").split(",")) if (!extra.isBlank()) list.add(extra.trim());
            rules = all = list.toArray(String[]::new);
        }
        String best = "-";
        for (String rule : all) if (name.startsWith(rule.substring(1)) && rule.length() > best.length()) best = rule;
        if (best.charAt(0) == '+') for (String pkg : mixinPackages) if (name.startsWith(pkg)) return false;
        return best.charAt(0) == '+';
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Unlike URLClassLoader's parent-first delegation, a name that transforms accepts is never
        // asked of the parent. A class found on both class paths is therefore defined here, in its
        // transformed form.
        if (!transforms(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        byte[] bytes = null;
        if (url != null) try (InputStream in = url.openStream()) { bytes = in.readAllBytes(); }
        catch (IOException e) { throw new ClassNotFoundException(name, e); }
        if (transforms(name)) {
            IMixinTransformer mixin = transformer();
            if (mixin != null) bytes = mixin.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            // The package gets no manifest attributes here, whereas URLClassLoader fills in
            // version and sealing data from the jar's manifest when it defines a class.
            try { definePackage(name.substring(0, dot), null, null, null, null, null, null, null); }
            catch (IllegalArgumentException raced) { /* defined meanwhile */ }
        }
        CodeSource source = url == null ? null : new CodeSource(codeBase(url, name), (Certificate[]) null);
        return defineClass(name, bytes, 0, bytes.length, source);
    }

    private static URL codeBase(URL url, String name) {
        String s = url.toString();
        try { return new URL(s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - name.length() - 6)); }
        catch (MalformedURLException e) { return url; }
    }

    /** Resources once each: the parent reads the same class path. */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Map<String, URL> all = new LinkedHashMap<>();
        // URLClassLoader returns the parent's matches followed by its own. Both read the same
        // class path, so each URL would appear twice; duplicates are dropped by their string form,
        // keeping the first order.
        for (Enumeration<URL> e = super.getResources(name); e.hasMoreElements(); ) { URL u = e.nextElement(); all.putIfAbsent(u.toString(), u); }
        return Collections.enumeration(all.values());
    }

    /** Boots Mixin once, on the first transform (mixin-runtime.md facts 4-6, 10). */
    private IMixinTransformer transformer() {
        if (transformer != null) return transformer;
        synchronized (this) {
            if (transformer != null || booting) return transformer;
            booting = true;
            Thread thread = Thread.currentThread();
            ClassLoader context = thread.getContextClassLoader();
            thread.setContextClassLoader(this);
            try {
                MixinBootstrap.init();
                for (ModFiles.ModFile file : ModFiles.all()) for (String config : file.mixinConfigs()) {
                    mixinPackages.add(mixinPackage(config));
                    Mixins.addConfiguration(config);
                }
                MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
                IMixinTransformer created = ((MixinHostService) MixinService.getService()).createTransformer();
                MixinExtrasBootstrap.init();
                return transformer = created;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin boot failed", e);
            } finally {
                thread.setContextClassLoader(context);
            }
        }
    }

    private String mixinPackage(String config) {
        try (InputStream in = getResourceAsStream(config)) {
            if (in == null) throw new IllegalStateException("Mixin config not found: " + config);
            JsonElement pkg = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("package");
            return pkg == null ? "\0" : pkg.getAsString() + ".";
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
