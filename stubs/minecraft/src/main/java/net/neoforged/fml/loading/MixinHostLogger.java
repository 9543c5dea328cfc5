// Stand-in for FML's Mixin logging: prints warnings and errors to stderr; everything with -Dexamplemod.mixin.debug=true.
package net.neoforged.fml.loading;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public class MixinHostLogger extends LoggerAdapterAbstract {
    /** "mixin -> target" for every mixin applied so far, so a run can print them. */
    public static final java.util.List<String> APPLIED = new java.util.concurrent.CopyOnWriteArrayList<>();

    public MixinHostLogger(String name) { super(name); }

    @Override public String getType() { return "examplemod-host"; }
    @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
    @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing", t); return t; }

    @Override
    public void log(Level level, String message, Object... params) {
        if (message.startsWith("Mixing {} from {} into {}")) APPLIED.add(params[0] + " -> " + params[2]);
        // Messages below WARN (INFO, DEBUG and TRACE, which sort after it in Level) are dropped
        // unless examplemod.mixin.debug is true, whatever the logging configuration says.
        if (level.compareTo(Level.WARN) > 0 && !Boolean.getBoolean("examplemod.mixin.debug")) return;
        StringBuilder out = new StringBuilder();
        int next = 0, at = 0;
        for (int i; (i = message.indexOf("{}", at)) >= 0 && next < params.length; at = i + 2) {
            out.append(message, at, i).append(params[next++]);
        }
        out.append(message.substring(at));
        System.err.println("[mixin/" + level + "] " + out);
        if (params.length > next && params[params.length - 1] instanceof Throwable t) t.printStackTrace();
    }

    @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[] {t}); }
}
