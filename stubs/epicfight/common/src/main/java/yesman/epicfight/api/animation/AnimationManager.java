// Stand-in for Epic Fight's yesman.epicfight.api.animation.AnimationManager: loads animations from data files by name, once each.
package yesman.epicfight.api.animation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DodgeAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.MainFrameAnimation;
import yesman.epicfight.api.animation.types.MovementAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

/**
 * An animation is one JSON file: {@code "type"} (static, movement, mainframe, dodge, attack, hit, knockdown), the
 * fields StaticAnimation/AttackAnimation read, and the clip's {@code "joints"} (see AnimationClip). Names are
 * "namespace:path" (resource {@code assets/<namespace>/animations/<path>.json}, namespace defaulting to epicfight) or
 * the path of a file, so a run can bring its own.
 */
public class AnimationManager {
    private static final Map<String, AnimationAccessor<?>> ACCESSORS = new ConcurrentHashMap<>();

    /** The one accessor for the name (loaded on first use); throws if no such animation exists. */
    public static AnimationAccessor<? extends DynamicAnimation> byId(String name) {
        return ACCESSORS.computeIfAbsent(name, n -> new AnimationAccessor<>(n, load(n)));
    }

    private static DynamicAnimation load(String name) {
        try (Reader reader = open(name)) {
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            AnimationClip clip = new AnimationClip(json);
            return switch (json.get("type").getAsString()) {
                case "attack" -> new AttackAnimation(json, clip);
                case "dodge" -> new DodgeAnimation(json, clip);
                case "mainframe", "hit", "knockdown" -> new MainFrameAnimation(json, clip);
                case "movement" -> new MovementAnimation(json, clip);
                default -> new StaticAnimation(json, clip);
            };
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read animation " + name, e);
        }
    }

    private static Reader open(String name) throws IOException {
        Path file = Path.of(name);
        if (Files.isRegularFile(file)) return Files.newBufferedReader(file);
        int colon = name.indexOf(':');
        String resource = "assets/" + (colon < 0 ? "epicfight/animations/" + name : name.substring(0, colon) + "/animations/" + name.substring(colon + 1)) + ".json";
        InputStream in = AnimationManager.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IllegalArgumentException("No animation " + name + " (no file, no resource " + resource + ")");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** A registered animation; the same instance for a name, so skills and animators can be compared by identity. */
    public static class AnimationAccessor<A extends DynamicAnimation> implements AssetAccessor<A> {
        private final String name;
        private final A animation;

        private AnimationAccessor(String name, A animation) { this.name = name; this.animation = animation; }

        @Override public A get() { return animation; }
        @Override public String toString() { return name; }
    }
}
