package com.example.examplemod;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Persisted per-skill camera policy, including addon registry IDs. */
public final class SkillCameraPolicy {
    // Roll classification uses only executable Epic Fight movement/invincibility
    // behavior. Addon IDs cannot be classified by name prefix.
    private static final Set<String> ROLLS = new HashSet<>(Set.of(
            "epicfight:roll", "efn:efn_dodge"));
    /**
     * Adds a registry ID to the roll set only when both movement and invincibility hold; a null ID
     * is ignored, and the seed entries can never be removed.
     */
    static void discoverRoll(String id, boolean movement, boolean invincible) {
        if (id != null && movement && invincible) ROLLS.add(id);
    }
    private static final Set<String> GUARDS = new HashSet<>(Set.of(
            "epicfight:guard", "epicfight:impact_guard", "epicfight:parrying",
            "efn:efn_parry", "efn:murasama_parry"));

    /** Returns true when the registry identifier is known to be a roll skill. */
    public static boolean roll(String id) { return id != null && ROLLS.contains(id); }
    /** Returns true for guard/parry skills treated as stable immediate camera presentations. */
    public static boolean guard(String id) { return id != null && GUARDS.contains(id); }
    /**
     * Adds the ID to the guard set when its class or any superclass is named GuardSkill. Matching
     * by name avoids loading that class here. A null type skips the loop.
     */
    static void discoverGuard(String id, Class<?> type) {
        if (id == null) return;
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            if (c.getName().equals("yesman.epicfight.skill.guard.GuardSkill")) {
                GUARDS.add(id);
                break;
            }
    }

    /** Target camera cadence; global mode still caps the final result. */
    public enum Camera {
        /** Guard/parry plus conservative roll exceptions; all other default-mode skills follow normally. */
        DEFAULT,
        /** Follow the real animation under the selected global profile. */
        FOLLOW_ANIMATION,
        /** Smooth real motion around stable forward intent with small derived cues. */
        STABILIZED
    }

    /** Per-skill saved style. */
    public record Choice(Camera camera, boolean bodyVisible) {
        /** Conservative default: guarded skills stabilize, other matches follow naturally. */
        public static final Choice DEFAULT = new Choice(Camera.DEFAULT, true);
    }

    /** Validates one encoded override; malformed registry entries are ignored, not trusted. */
    public static boolean valid(Object value) {
        if (!(value instanceof String text)) return false;
        // The -1 limit keeps trailing empty fields, so "a:b|DEFAULT|" gives three parts and then
        // fails the boolean check instead of passing as two parts.
        String[] parts = text.split("\\|", -1);
        // "*" is the catch-all key for unlisted skills; every other key must be a lowercase
        // namespace:path registry ID.
        if (parts.length != 3 || !(parts[0].equals("*") || parts[0].matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) return false;
        try { Camera.valueOf(parts[1]); } catch (IllegalArgumentException invalid) { return false; }
        return parts[2].equals("true") || parts[2].equals("false");
    }

    /** Decodes valid id|camera|body entries, keeping list order. */
    public static Map<String, Choice> decode(List<? extends String> values) {
        Map<String, Choice> result = new LinkedHashMap<>();
        for (String value : values) if (valid(value)) {
            // The value already passed valid(), so this split always yields exactly three parts.
            String[] parts = value.split("\\|");
            // A later duplicate ID replaces the earlier value but keeps the first entry's map
            // position.
            result.put(parts[0], new Choice(Camera.valueOf(parts[1]), Boolean.parseBoolean(parts[2])));
        }
        return result;
    }

    /** Encodes overrides in stable registry-ID order for deterministic config writes. */
    public static List<String> encode(Map<String, Choice> choices) {
        // Sorting by ID means equal maps always encode to the same list, whatever order they were
        // built in.
        return choices.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + "|" + e.getValue().camera + "|" + e.getValue().bodyVisible).toList();
    }

    /**
     * Compared by identity, so the cache is rebuilt only when the config hands back a different
     * list object.
     */
    private static List<? extends String> cachedValues;
    private static Map<String, Choice> cached = Map.of();

    /** Clears the cached decoded overrides. */
    public static void invalidate() { cachedValues = null; cached = Map.of(); }
    /**
     * Every ID gets the same recommendation, so the id argument has no effect on the result.
     */
    public static Choice recommended(String id) { return Choice.DEFAULT; }

    /** Returns the resolved per-skill choice for the live gameplay hot path. */
    public static Choice choice(String id) {
        List<? extends String> values = Config.SKILL_POLICIES.get();
        // This refresh runs before the null check, so a changed config is decoded even when no
        // skill is active.
        if (values != cachedValues) { cachedValues = values; cached = decode(values); }
        if (id == null) return Choice.DEFAULT;
        // Order of resolution: an explicit override wins; otherwise a baseline or roll skill gets
        // the recommendation, so "*" only reaches addon skills; otherwise the catch-all, otherwise
        // DEFAULT.
        return cached.getOrDefault(id, baseline(id) || roll(id)
                ? recommended(id) : cached.getOrDefault("*", Choice.DEFAULT));
    }

    /** Resolves a choice against an explicit list of encoded overrides. */
    public static Choice lookup(List<? extends String> values, String id) {
        // Decodes the list fresh on every call and never touches the hot-path cache.
        Map<String, Choice> choices = decode(values);
        return id == null ? Choice.DEFAULT : choices.getOrDefault(id, baseline(id) || roll(id)
                ? recommended(id) : choices.getOrDefault("*", Choice.DEFAULT));
    }

    /** Stores one override, then immediately refreshes the local resolution cache. */
    public static void set(String id, Choice choice) {
        // Read, modify and write back the whole list; a malformed stored entry is dropped on the
        // rewrite.
        Map<String, Choice> values = decode(Config.SKILL_POLICIES.get());
        values.put(id, choice);
        Config.SKILL_POLICIES.set(encode(values));
        // Needed because the config may return a list the cache would otherwise still treat as
        // current.
        invalidate();
    }

    /** True for Epic Fight and Nightfall, the shipped baseline. */
    public static boolean baseline(String id) {
        return id != null && (id.startsWith("epicfight:") || id.startsWith("efn:"));
    }
    private SkillCameraPolicy() {}
}
