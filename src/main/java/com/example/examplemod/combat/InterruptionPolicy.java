/*
 * Decides from plain values alone whether a short hit may leave a committed attack running. It
 * also tracks pressure that decays over time and forces a reaction once it reaches STAGGER.
 */
package com.example.examplemod.combat;

/** Pure, deterministic attack-interruption policy. */
public final class InterruptionPolicy {
    public static final double STAGGER = 0.83;
    public static final double DECAY_PER_SECOND = 0.35;
    public enum Mode { SMART, EPIC_FIGHT_DEFAULT }
    public record Attack(boolean attack, boolean link, boolean ended, boolean paused, boolean hurt,
            boolean knockdown, int level, double time, double preDelay, double contact, double recovery,
            double end) {
        /**
         * Example: with preDelay 0.2, contact 0.4, recovery 0.7 and end 0.9, times from 0.2 up to
         * just under 0.7 count as committed.
         */
        public boolean committed() {
            return attack && !link && !ended && !paused && !hurt && !knockdown
                    && (level == 2 || level == 3) && Double.isFinite(time) && Double.isFinite(preDelay)
                    && Double.isFinite(contact) && Double.isFinite(recovery)
                    && preDelay >= 0 && contact > preDelay && recovery >= contact && end >= recovery
                    && time > 0 && time >= preDelay && time < recovery;
        }
    }

    public static final class Pressure {
        private double amount;
        private long tick;
        /**
         * Decays by DECAY_PER_SECOND every 20 ticks. For example, 0.5 becomes 0.15 after 20 ticks
         * and 0 after 40. A tick earlier than the stored one resets the amount to 0.
         */
        public double at(long now) {
            if (now < tick) amount = 0;
            else amount = Math.max(0, amount - (now - tick) * DECAY_PER_SECOND / 20.0);
            tick = now;
            return amount;
        }
        public void clear() { amount = 0; }
        public boolean hit(long now, double addition) {
            return hit(now, addition, true);
        }
        public boolean hit(long now, double addition, boolean reactionAllowed) {
            // Capped at STAGGER. Reaching the cap, within 1.0E-9, clears the pressure and reports
            // an overwhelmed hit, but only when a reaction is allowed.
            amount = Math.min(STAGGER, at(now) + addition);
            if (!reactionAllowed) return false;
            if (amount + 1.0E-9 >= STAGGER) { clear(); return true; }
            return false;
        }
    }

    public static double load(double impact, double stunArmor) {
        // Example: impact 2 with armor 0 gives 0.45, so two such hits in one tick reach the 0.83
        // cap. Armor 7.5 halves the load to 0.225, and negative armor counts as 0.
        return (0.25 + 0.1 * impact) * 7.5 / (7.5 + Math.max(0, stunArmor));
    }

    /** True requests preservation; false lets Epic Fight's existing calculation proceed unchanged. */
    public static boolean preserve(Mode mode, boolean server, boolean alive, boolean ragdoll,
            Attack attack, String sourceStun, String resolvedStun, double impact, double armor,
            long tick, Pressure pressure) {
        if (mode != Mode.SMART || !server || !alive || ragdoll) {
            pressure.clear();
            return false;
        }
        if (!Double.isFinite(impact) || !Double.isFinite(armor) || impact < 0) {
            pressure.clear();
            return false;
        }
        // A NONE resolved stun keeps the pressure but triggers no reaction. Any other stun that is
        // not SHORT resets the pressure and leaves the stun to Epic Fight.
        if (!"SHORT".equals(sourceStun) || (!"SHORT".equals(resolvedStun) && !"NONE".equals(resolvedStun))) {
            if (!"NONE".equals(resolvedStun)) pressure.clear();
            return false;
        }
        double addition = load(impact, armor);
        // When the resolved stun is NONE, the hit adds pressure but can neither overwhelm nor be
        // preserved.
        boolean reactionAllowed = "SHORT".equals(resolvedStun);
        boolean overwhelmed = pressure.hit(tick, addition, reactionAllowed);
        // An overwhelming hit has already cleared the pressure and is never preserved.
        return reactionAllowed && !overwhelmed && attack.committed();
    }

    private InterruptionPolicy() {}
}
