/*
 * Lists every camera setting the settings screen shows, with its group, label, slider range and
 * unit, each tied to a config value. Presets are built as maps from config value to target value.
 * `apply` writes such a map, and `currentPreset` reports a preset when every value in its map
 * matches the live config. Both reset methods and the revision migration restore values to their
 * spec defaults through `defaults`. The full reset also clears cached skill policies, through
 * `SkillCameraPolicy.invalidate()`.
 */
package com.example.examplemod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Describes the camera options shown in the settings UI and their presets. */
public final class CameraOptions {
  public enum Group { ANIMATION, COMFORT, CONTROL, WALKING }
  public enum Preset { PROTECTION("Motion Sickness Protection"), UNHINGED("Unhinged"), CUSTOM("Custom");
    public final String label; Preset(String label) { this.label = label; } }

  /**
   * Toggles reuse this record with range 0 to 1 and an empty unit. The tooltip text is read from
   * the comment attached to the config spec entry.
   */
  public record Option(Group group, String label, ModConfigSpec.ConfigValue<?> value,
                       double min, double max, String unit) {
    public String tooltip() { return value.getSpec().getComment(); }
  }

  private static Option number(Group group, String label, ModConfigSpec.DoubleValue value,
      double min, double max, String unit) { return new Option(group, label, value, min, max, unit); }
  private static Option toggle(Group group, String label, ModConfigSpec.ConfigValue<?> value) {
    return new Option(group, label, value, 0, 1, "");
  }

  public static final List<Option> ALL = List.of(
      toggle(Group.ANIMATION, "First person body", Config.ENABLED),
      toggle(Group.ANIMATION, "Animated head camera", Config.EPIC_FIGHT_CAMERA),
      number(Group.ANIMATION, "Camera Height Offset", Config.HEIGHT_OFFSET, PresentationSettings.MIN_HEIGHT, PresentationSettings.MAX_HEIGHT, "blocks"),
      toggle(Group.ANIMATION, "First Person Headwear and Hair", Config.HEADWEAR),
      toggle(Group.ANIMATION, "Show embedded arrows in first person", Config.EMBEDDED_ARROWS),
      toggle(Group.CONTROL, "Hit Reaction Camera", Config.HIT_CAMERA),
      toggle(Group.ANIMATION, "Roll View Position", Config.ROLL_POSITION),
      number(Group.ANIMATION, "Animation follow strength", Config.FOLLOW, 0, 1, "%"),
      number(Group.ANIMATION, "Animation smoothness", Config.COMFORT, 0, 0.2, "ms"),
      number(Group.ANIMATION, "Position follow strength", Config.POSITION, 0, 1, "%"),
      number(Group.ANIMATION, "Position smoothness", Config.POSITION_SMOOTHING, 0, 0.2, "ms"),
      number(Group.ANIMATION, "Roll strength", Config.ROLL, 0, 1, "%"),
      toggle(Group.ANIMATION, "Calibrate resting stance", Config.CALIBRATE_IDLE),
        number(Group.ANIMATION, "Neutral pitch adjustment", Config.IDLE_PITCH_TRIM, -30, 30, "deg"),
        number(Group.ANIMATION, "Stance transition", Config.TRANSITION, 0.04, 0.5, "ms"),
      toggle(Group.ANIMATION, "Remove extra vanilla bob", Config.DISABLE_EXTRA_BOB),
      toggle(Group.ANIMATION, "Shield visibility", Config.SHIELD),
      toggle(Group.COMFORT, "Reduce Combo Spins", Config.REDUCE_COMBO_SPINS), toggle(Group.COMFORT, "Keep Spin View Forward", Config.FORWARD_SPINS),
      toggle(Group.COMFORT, "Extreme motion protection", Config.EXTREME),
      number(Group.COMFORT, "Extreme motion threshold", Config.THRESHOLD, 0.6, 1.8, "x"),
      number(Group.COMFORT, "Extreme motion damping", Config.DAMPING, 0.2, 1.5, "x"),
      number(Group.COMFORT, "Maximum animation speed", Config.MAX_ROTATION, 360, 2400, "deg/s"),
        number(Group.COMFORT, "Roll comfort speed limit", Config.MAX_ROLL, 240, 2160, "deg/s"), number(Group.COMFORT, "Cumulative spin threshold", Config.SPIN_BUDGET, 240, 1080, "deg / 450ms"),
      toggle(Group.CONTROL, "Attack turning", Config.TURN_MODE), number(Group.CONTROL, "Camera Freedom (vertical reach)", Config.CAMERA_FREEDOM, 90, 120, "deg"), number(Group.CONTROL, "Attack turn response time", Config.TURN_RESPONSE, 0, 0.3, "ms"),
      number(Group.CONTROL, "Limited turn maximum speed", Config.TURN_SPEED, 30, 2160, "deg/s"),
      toggle(Group.CONTROL, "Keep Epic Fight target lock", Config.RESPECT_TARGET_LOCK),
      number(Group.WALKING, "Walking camera intensity", Config.WALK, 0, 1.5, "x"),
      number(Group.WALKING, "Vertical bob / step strength", Config.BOB, 0, 1, "%"),
      number(Group.WALKING, "Side sway strength", Config.SWAY, 0, 1, "%"),
      number(Group.WALKING, "Walking roll / tilt strength", Config.WALK_ROLL, 0, 1, "%"),
      number(Group.WALKING, "Sprint camera multiplier", Config.SPRINT, 1.0, 1.8, "x"),
      number(Group.WALKING, "Locomotion smoothness", Config.WALK_SMOOTHING, 0.025, 0.2, "ms"),
      number(Group.WALKING, "Landing / impact strength", Config.IMPACT, 0, 1, "%"));

  /**
   * Every option kept in the map gets its default value. That makes the protection preset the
   * default state with smoothing turned off and live look turned on. Unhinged differs from it only
   * in switching off extreme motion protection. The map is a LinkedHashMap, so values are written
   * in the order of `ALL`.
   */
  public static Map<ModConfigSpec.ConfigValue<?>, Object> values(Preset preset) {
    Map<ModConfigSpec.ConfigValue<?>, Object> values = new LinkedHashMap<>();
    for (Option option : ALL) {
      // These settings are not part of any preset.
      if (option.value == Config.REDUCE_COMBO_SPINS || option.value == Config.FORWARD_SPINS
          || option.value == Config.HEADWEAR || option.value == Config.SHIELD
          || option.value == Config.ROLL_POSITION || option.value == Config.CAMERA_FREEDOM
          || option.value == Config.HEIGHT_OFFSET || option.value == Config.HIT_CAMERA
          || option.value == Config.EMBEDDED_ARROWS) continue;
      values.put(option.value, option.value.getDefault());
    }
    values.put(Config.SMOOTHING, 0.0); values.put(Config.LIVE_LOOK, true);
    if (preset == Preset.UNHINGED) values.put(Config.EXTREME, false);
    return values;
  }

  /** Compares only the configured preset surface captured by the shipped preset definitions. */
  public static Preset currentPreset() {
    // Protection is checked first, so if both maps match the live config, Protection is reported.
    // The comparison uses `equals`, so a double that differs from the preset by any amount counts
    // as Custom.
    for (Preset preset : new Preset[]{Preset.PROTECTION, Preset.UNHINGED}) {
      if (values(preset).entrySet().stream()
          .allMatch(e -> e.getKey().get().equals(e.getValue())))
        return preset;
    }
    return Preset.CUSTOM;
  }

  public static void apply(Preset preset) {
    if (preset == Preset.CUSTOM) return;
    values(preset).forEach(CameraOptions::set);
  }

  public static List<Option> protectionOptions() { return ALL.stream().filter(option -> option.group() == Group.COMFORT).toList(); }
  public static void resetProtection() { protectionOptions().forEach(option -> defaults(option.value())); }
  /**
   * The preset is applied first. Then the settings that presets skip, plus the eye and skill
   * settings, are reset one by one. The policy cache is invalidated last, so it is rebuilt from
   * the restored values.
   */
  public static void reset() { apply(Preset.PROTECTION); defaults(Config.REDUCE_COMBO_SPINS); defaults(Config.FORWARD_SPINS); defaults(Config.ROLL_SKILL); defaults(Config.ROLL_POSITION); defaults(Config.SHIELD); defaults(Config.CAMERA_FREEDOM); defaults(Config.EYE_HEIGHT); defaults(Config.EYE_FORWARD); defaults(Config.HEIGHT_OFFSET); defaults(Config.HIT_CAMERA); defaults(Config.EMBEDDED_ARROWS); defaults(Config.HEADWEAR); defaults(Config.SKILL_POLICIES); SkillCameraPolicy.invalidate(); }

    public static void migrateRc3Defaults() {
      // A height offset still at the old 0.055 value is reset to the current default.
      if (Config.REVISION.get() < 5 && Math.abs(Config.HEIGHT_OFFSET.get() - 0.055) < 1.0E-9) defaults(Config.HEIGHT_OFFSET);
    if (Config.REVISION.get() >= 4) { Config.REVISION.set(5); return; }
    // The map rebuilds the old protection preset: current preset values, with the three smoothing
    // timings set to their old figures.
    Map<ModConfigSpec.ConfigValue<?>, Object> old = values(Preset.PROTECTION); old.put(Config.COMFORT, 0.045); old.put(Config.POSITION_SMOOTHING, 0.035); old.put(Config.TRANSITION, 0.12);
    // Extreme protection is ignored in the match, so configs in either old preset qualify. Only
    // then are the three timings moved to their new defaults, and other user-chosen timings stay
    // as they are.
    boolean oldMode = old.entrySet().stream().allMatch(e -> e.getKey() == Config.EXTREME || e.getKey().get().equals(e.getValue()));
    if (oldMode) { defaults(Config.COMFORT); defaults(Config.POSITION_SMOOTHING); defaults(Config.TRANSITION); }
    // This is an exact double comparison, so only the literal stored value 1.728 is reset.
    if (Config.EYE_HEIGHT.get() == 1.728) defaults(Config.EYE_HEIGHT);
    Config.REVISION.set(5);
  }

  public static <T> void defaults(ModConfigSpec.ConfigValue<T> value) { value.set(value.getDefault()); }
  /**
   * The cast is unchecked. Each value in the preset maps comes either from `getDefault` on the
   * same entry or from a literal of that entry's type.
   */
  private static <T> void set(ModConfigSpec.ConfigValue<T> value, Object next) { value.set((T) next); }
  private CameraOptions() {}
}
