/*
 * Defines one server-wide setting that chooses how committed attacks handle hurt stuns, with SMART
 * as its default. It also gives a safe-to-call reader for that setting.
 */
package com.example.examplemod.combat;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The server-authoritative source of truth for every player. */
public final class CombatConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.EnumValue<InterruptionPolicy.Mode> MODE =
            BUILDER.comment("Smart protects committed strikes from ordinary hurt replacement. Heavy reactions and"
                            + " sustained impact can interrupt. Server/host controls this setting for everyone.")
                    .defineEnum("committedAttackInterruption", InterruptionPolicy.Mode.SMART);
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Until the config file has loaded, this reports EPIC_FIGHT_DEFAULT, so early callers keep
     * Epic Fight's unchanged behavior.
     */
    public static InterruptionPolicy.Mode mode() {
        return SPEC.isLoaded() ? MODE.get() : InterruptionPolicy.Mode.EPIC_FIGHT_DEFAULT;
    }

    private CombatConfig() {}
}
