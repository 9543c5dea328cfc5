/*
 * Declares the client camera settings as one NeoForge ModConfigSpec. Each value field is defined
 * in turn on the shared BUILDER, and SPEC is built last from the entries defined before it.
 * defineInRange bounds the numeric entries, SkillCameraPolicy::valid checks each list entry, and
 * the three nested enums back selectable options. extremeSettings, walkingSettings and
 * animationSettings read the current values on every call and pack them into the settings records
 * of ExtremeMotionLimiter, LocomotionMotion and AnimationCameraMotion.
 */
package com.example.examplemod;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    /**
     * Choices for the SHIELD entry, whose default is LOWERED.
     */
    public enum ShieldMode { LOWERED, NORMAL }
    /**
     * Choices for the ROLL_POSITION entry, whose default is EYE_LEVEL.
     */
    public enum RollPosition { ANIMATED, EYE_LEVEL }
    /**
     * Choices for the HEADWEAR entry, whose default is HIDDEN.
     */
    public enum Headwear { HIDDEN, VISIBLE }

    /**
     * Every entry below is defined on this builder, including those created through number(). Java
     * runs static initializers in textual order, so this field must stay declared above every
     * field that uses it, or those initializers would see null.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Entries defined with define take no range, only a default; the comment text is stored with
     * the key in the generated config file.
     */
    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Render your body in first person. F8 toggles it for the current session.")
            .define("enabled", true);

    public static final ModConfigSpec.BooleanValue EPIC_FIGHT_CAMERA = BUILDER
            .comment("Follow Epic Fight's animated head, including rolls and flips.")
            .define("epicFightCamera", true);

    public static final ModConfigSpec.BooleanValue DISABLE_EXTRA_BOB = BUILDER
            .comment("Avoid adding vanilla walking bob on top of Epic Fight head motion.")
            .define("disableExtraBobbing", true);

    /**
     * Legacy smoothing in seconds, limited to 0.0 to 0.50. animationSettings adds it to COMFORT
     * and caps the sum.
     */
    public static final ModConfigSpec.DoubleValue SMOOTHING = BUILDER
            .comment("Additional legacy camera smoothing in seconds. New comfort smoothing is configured separately below.")
            .defineInRange("cameraSmoothingSeconds", 0.0, 0.0, 0.50);

    public static final ModConfigSpec.BooleanValue LIVE_LOOK = BUILDER
            .comment("Layer live mouse look on the animated camera without double applying Epic Fight head look.")
            .define("liveMouseLook", true);

    public static final ModConfigSpec.BooleanValue CALIBRATE_IDLE = BUILDER
            .comment("Use the registered weapon idle pose at time zero as the neutral face direction. Never learns an attack as idle.")
            .define("calibrateIdleOrientation", true);

    /**
     * Limited to 0.20 on its own. It is summed with SMOOTHING in animationSettings, so the
     * effective rotation smoothing width can reach 0.50 seconds.
     */
    public static final ModConfigSpec.DoubleValue COMFORT = BUILDER
            .comment("Smoothing width for animation rotation in seconds. Readable clips use a centered source window with no trailing delay at strike boundaries. Mouse look and attack timing are unaffected. 0 disables.")
            .defineInRange("animationSmoothingSeconds", 0.065, 0.0, 0.20);

    public static final ModConfigSpec.DoubleValue POSITION_SMOOTHING = BUILDER
            .comment("Separate finite smoothing window for animated eye offsets. World movement is not delayed.")
            .defineInRange("positionSmoothingSeconds", 0.055, 0.0, 0.20);

    public static final ModConfigSpec.DoubleValue TRANSITION = BUILDER
            .comment("Seconds to blend changes of stance calibration and enter/leave the animated camera.")
            .defineInRange("cameraTransitionSeconds", 0.22, 0.0, 0.50);

    /**
     * Stored by enum constant name of TurnMath.Mode; FREE is used when the file has no value.
     */
    public static final ModConfigSpec.EnumValue<TurnMath.Mode> TURN_MODE = BUILDER
            .comment("Attack body facing: LOCKED preserves Epic Fight control; LIMITED caps turn speed; FREE follows mouse yaw. Camera look stays independent.")
            .defineEnum("attackTurningMode", TurnMath.Mode.FREE);
    /**
     * Only read for the LIMITED mode according to its comment; the accepted range is 30 to 2160
     * degrees per second.
     */
    public static final ModConfigSpec.DoubleValue TURN_SPEED = BUILDER
            .comment("Maximum attack facing speed in degrees per second in LIMITED mode.")
            .defineInRange("attackMaxTurnSpeed", 540.0, 30.0, 2160.0);
    public static final ModConfigSpec.DoubleValue TURN_RESPONSE = BUILDER
            .comment("Body turn response in seconds. 0 responds immediately; affects facing only, never animation playback.")
            .defineInRange("attackTurnResponseSeconds", 0.0, 0.0, 0.30);

    public static final ModConfigSpec.BooleanValue RESPECT_TARGET_LOCK = BUILDER
            .comment("Keep Epic Fight target lock in control. When false, mouse movement during an action releases target lock.")
            .define("respectTargetLock", false);

    public static final ModConfigSpec.DoubleValue IDLE_PITCH_TRIM = BUILDER
            .comment("Optional neutral pitch trim in degrees after automatic calibration. Positive looks down. Does not scale animated motion.")
            .defineInRange("idlePitchTrimDegrees", 0.0, -60.0, 60.0);

    /**
     * Values outside 0.50 to 2.50 fail range validation, so the default 1.78125 lies well inside
     * the accepted band.
     */
    public static final ModConfigSpec.DoubleValue EYE_HEIGHT = BUILDER
            .comment("Eye height on the standard biped face before player scale. 1.78125 is the upper eye band; custom armatures may register a face socket.")
            .defineInRange("eyeHeight", 1.78125, 0.50, 2.50);

    public static final ModConfigSpec.DoubleValue EYE_FORWARD = BUILDER
            .comment("Forward eye offset in model units. Keep small to avoid wall clipping.")
            .defineInRange("eyeForward", 0.0, -0.30, 0.30);

    /**
     * From here most double entries go through number(), which takes key, default, min, max and
     * then the comment text.
     */
    public static final ModConfigSpec.DoubleValue FOLLOW = number("animationFollowStrength", 1.0, 0.0, 1.0,
            "Strength of ordered animated rotation increments. 1 preserves normal full spins; lower values reduce motion.");
    public static final ModConfigSpec.DoubleValue ROLL = number("rollStrength", 1.0, 0.0, 1.0,
            "Strength of the local roll component. Does not clamp the camera to upright.");
    public static final ModConfigSpec.DoubleValue POSITION = number("positionFollowStrength", 1.0, 0.0, 1.0,
            "Animated eye displacement relative to resting eye height. Does not delay player movement.");
    /**
     * Master switch of the limiter; extremeSettings passes it first, followed by THRESHOLD,
     * DAMPING and the rotation, roll and spin limits.
     */
    public static final ModConfigSpec.BooleanValue EXTREME = BUILDER
            .comment("Protect against extreme animation motion. Mouse look is never measured or limited.").define("extremeMotionProtection", true);
    public static final ModConfigSpec.BooleanValue REDUCE_COMBO_SPINS = BUILDER
            .comment("Reduce full camera turns embedded in a longer attack combo while protection is enabled. Off preserves coherent combo spins. Standalone spins remain visible. Does not change attacks or mouse input.")
            .define("reduceComboSpins", false);
    public static final ModConfigSpec.BooleanValue FORWARD_SPINS = BUILDER
            .comment("While Motion Sickness Protection is enabled, replace detected full spins with a smooth path between their valid starting and ending directions. Includes standalone spins and takes priority over Reduce Combo Spins. Mouse look, eye position and attack timing remain unchanged. Off preserves the existing spin behavior.")
            .define("keepSpinViewForward", false);
    /**
     * Scales the default onsets quoted in its comment; accepted from 0.60 to 1.80.
     */
    public static final ModConfigSpec.DoubleValue THRESHOLD = number("extremeMotionThreshold", 1.0, 0.60, 1.80,
            "Sensitivity scale: higher permits faster animation before protection. Default onset: 900 deg/s, roll 720 deg/s, acceleration 14000 deg/s squared.");
    public static final ModConfigSpec.DoubleValue DAMPING = number("extremeMotionDamping", 0.80, 0.20, 1.50,
            "Progressive damping above the threshold. Hard rotation ceilings remain enforced with protection enabled.");
    public static final ModConfigSpec.DoubleValue MAX_ROTATION = number("maxAnimationRotationSpeed", 1440.0, 360.0, 2400.0,
            "Hard ceiling in degrees/second on animation rotation only. A 1-second smooth 360 stays below the default ceiling.");
    public static final ModConfigSpec.DoubleValue MAX_ROLL = number("maxAnimationRollSpeed", 1080.0, 240.0, 2160.0,
            "Hard roll speed ceiling in degrees/second. Preserves roll direction and complete ordinary flips.");
    /**
     * The default of 540 degrees equals one and a half full turns; accepted from 240 to 1080.
     */
    public static final ModConfigSpec.DoubleValue SPIN_BUDGET = number("cumulativeSpinThreshold", 540.0, 240.0, 1080.0,
            "Degrees of animated travel in a 450 ms window before progressive protection. Counts back and forth motion too.");

    /**
     * Walking group, read by walkingSettings in declaration order: WALK, BOB, SWAY, WALK_ROLL,
     * SPRINT, WALK_SMOOTHING, IMPACT.
     */
    public static final ModConfigSpec.DoubleValue WALK = number("walkingIntensity", 1.0, 0.0, 1.5,
            "Overall walking camera intensity. Attack motion has separate controls.");
    public static final ModConfigSpec.DoubleValue BOB = number("verticalStepStrength", 0.35, 0.0, 1.0,
            "Vertical animated footstep motion. Large impacts are compressed smoothly.");
    public static final ModConfigSpec.DoubleValue SWAY = number("sideSwayStrength", 0.45, 0.0, 1.0,
            "Side to side and forward walking movement.");
    public static final ModConfigSpec.DoubleValue WALK_ROLL = number("walkingRollStrength", 0.35, 0.0, 1.0,
            "Subtle walking tilt. Does not reduce attack rolls.");
    public static final ModConfigSpec.DoubleValue SPRINT = number("sprintCameraMultiplier", 1.25, 1.0, 1.8,
            "Smoothly increases walking motion while sprinting.");
    public static final ModConfigSpec.DoubleValue WALK_SMOOTHING = number("locomotionSmoothness", 0.085, 0.025, 0.20,
            "Spring response in seconds for footsteps and walking tilt. Independent of attack smoothing.");
    public static final ModConfigSpec.DoubleValue IMPACT = number("impactCameraStrength", 0.30, 0.0, 1.0,
            "Strength of large animated step/landing offsets. Player physics and fall movement are unaffected.");
    /**
     * ROLL_SKILL and HIT_CAMERA share the AnimationCameraMotion.RollSkillMode type, and both
     * default to STABILIZED.
     */
    public static final ModConfigSpec.EnumValue<AnimationCameraMotion.RollSkillMode> ROLL_SKILL = BUILDER
            .comment("STABILIZED keeps dodge/mobility upright with a smooth small dip/surge. FOLLOW_ANIMATION follows full head rotation and position. Neither changes attack timing.")
            .defineEnum("rollAndSkillCamera", AnimationCameraMotion.RollSkillMode.STABILIZED);
    public static final ModConfigSpec.EnumValue<RollPosition> ROLL_POSITION = BUILDER
            .comment("Animated keeps the existing roll presentation. Eye Level uses a steady eye level path with a small source derived dip/surge and upright cues during recognized rolls. Independent of body visibility; global comfort still applies. Does not change roll gameplay.")
            .defineEnum("rollViewPosition", RollPosition.EYE_LEVEL);
    public static final ModConfigSpec.EnumValue<ShieldMode> SHIELD = BUILDER
            .comment("Lowered moves your local first person shield down/outward for visibility. Normal keeps its animated position. Blocking mechanics and other players are unaffected.")
            .defineEnum("shieldVisibility", ShieldMode.LOWERED);
    /**
     * The minimum equals the default of 90, so the stored value can only stay at 90 or widen
     * toward 120.
     */
    public static final ModConfigSpec.DoubleValue CAMERA_FREEDOM = number("verticalCameraFreedom", 90.0, 90.0, 120.0,
            "First person vertical look reach in degrees. 90 keeps normal player look; up to 120 adds a camera only bend near the look limits to see partly behind. No extra roll, no full inversion, no change to the player model or attack animation. Independent of camera mode.");
    /**
     * Integer entry limited to 0 through 5 with default 0; a larger stored value fails range
     * validation.
     */
    public static final ModConfigSpec.IntValue REVISION = BUILDER
            .comment("Internal default migration version; customized settings are preserved.")
            .defineInRange("settingsRevision", 0, 0, 5);
    /**
     * Each list element is checked with SkillCameraPolicy::valid. The default is an empty list,
     * and an empty list passes validation.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SKILL_POLICIES = BUILDER
            .comment("Local skill presentation overrides: registry ID|DEFAULT/FOLLOW_ANIMATION/STABILIZED|body visible. * is the unlisted fallback.")
            .defineListAllowEmpty("skillPresentation", List.of(), SkillCameraPolicy::valid);
    public static final ModConfigSpec.EnumValue<AnimationCameraMotion.RollSkillMode> HIT_CAMERA = BUILDER
            .comment("Stabilized prevents Epic Fight hurt animations from jerking your viewpoint. Movement, knockback and mouse input remain unchanged. Follow Animation uses your selected global camera profile.")
            .defineEnum("hitReactionCamera", AnimationCameraMotion.RollSkillMode.STABILIZED);
    public static final ModConfigSpec.BooleanValue EMBEDDED_ARROWS = BUILDER
            .comment("Show arrows embedded in your local immersive body. Third person, other players and projectile gameplay are unchanged.")
            .define("showEmbeddedArrows", false);
    /**
     * Default and bounds come from PresentationSettings constants, so this range and those
     * constants cannot drift apart.
     */
    public static final ModConfigSpec.DoubleValue HEIGHT_OFFSET = number("cameraHeightOffset", PresentationSettings.DEFAULT_HEIGHT,
            PresentationSettings.MIN_HEIGHT, PresentationSettings.MAX_HEIGHT,
            "Moves the immersive camera along its calibrated eye local up axis, including crouches and rolls. Recommended +0.110. Range +0.001 to +0.200 blocks in steps of 0.001. World collision still applies.");
    public static final ModConfigSpec.EnumValue<Headwear> HEADWEAR = BUILDER
            .comment("Show complete local hair, hat and head equipment layers. The core head stays hidden. Other players and third person are unaffected.")
            .defineEnum("firstPersonHeadwearAndHair", Headwear.HIDDEN);

    /**
     * Must stay the last field so that every entry above is defined on BUILDER before build()
     * runs.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Not instantiable; the class only exposes static entries and helpers.
     */
    private Config() {
    }

    /**
     * Shorthand for a commented, ranged double entry on BUILDER. For example,
     * number("rollStrength", 1.0, 0.0, 1.0, text) defines key rollStrength with default 1.0,
     * accepted from 0 to 1.
     */
    private static ModConfigSpec.DoubleValue number(String key, double defaultValue, double min, double max,
            String comment) {
        return BUILDER.comment(comment).defineInRange(key, defaultValue, min, max);
    }

    /**
     * Reads the limiter entries fresh on each call, so edits to the config reach the next Settings
     * built. The two trailing 1.0 arguments are fixed here and not configurable.
     */
    public static ExtremeMotionLimiter.Settings extremeSettings() {
        return new ExtremeMotionLimiter.Settings(EXTREME.get(), THRESHOLD.get(), DAMPING.get(),
                MAX_ROTATION.get(), MAX_ROLL.get(), SPIN_BUDGET.get(), 1.0, 1.0);
    }

    /**
     * Builds walking settings from the current values; the final 1.0 is a constant rather than a
     * config entry.
     */
    public static LocomotionMotion.Settings walkingSettings() {
        return new LocomotionMotion.Settings(WALK.get(), BOB.get(), SWAY.get(), WALK_ROLL.get(),
                SPRINT.get(), WALK_SMOOTHING.get(), IMPACT.get(), 1.0);
    }

    /**
     * Merges COMFORT and SMOOTHING into one rotation smoothing width capped at 0.50 seconds. The
     * defaults give 0.065 + 0.0 = 0.065, while 0.20 + 0.50 = 0.70 is cut to 0.50. Position
     * smoothing and transition pass through unchanged.
     */
    public static AnimationCameraMotion.Settings animationSettings() {
        return new AnimationCameraMotion.Settings(FOLLOW.get(), ROLL.get(), POSITION.get(),
                Math.min(0.50, COMFORT.get() + SMOOTHING.get()), POSITION_SMOOTHING.get(), TRANSITION.get());
    }
}
