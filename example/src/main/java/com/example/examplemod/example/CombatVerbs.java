/*
 * Registers verbs that drive the integrated server through GameHost. They start, stop and tick it,
 * join named players, play a player's attack clip, and land Epic Fight hits on them. They also
 * send another player's combat-mode request and mount or dismount a ragdoll seat. Most verbs end
 * in sent, which drains PacketDistributor.SENT, so each print shows only the payloads since the
 * previous drain. Epic Fight types appear only inside the nested EpicFight class, and hits report
 * the combat pressure read from CombatInterruption's private map.
 */
package com.example.examplemod.example;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.example.examplemod.combat.CombatConfig;
import com.example.examplemod.combat.CombatInterruption;
import com.example.examplemod.combat.CombatNetwork;
import com.example.examplemod.combat.EpicFightCombatBridge;
import com.example.examplemod.combat.InterruptionPolicy;

import dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.game.GameHost;
import net.neoforged.neoforge.network.PacketDistributor;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Server combat verbs: the integrated server, players joining, a player's attack clip and hits on the server,
 * another player's combat button, the ragdoll seat; each prints the payloads sent since the last verb.
 */
final class CombatVerbs {
    /** The attacker: a plain mob. */
    private static final class Zombie extends LivingEntity {
        /**
         * Registered once, when the class initialises, under the id "zombie".
         */
        static final EntityType<Zombie> TYPE = EntityType.register("zombie");
        Zombie(Level level) { super(TYPE, level); }
    }

    static void register(Map<String, SessionScript.Verb> verbs) {
        verbs.put("server", (game, words) -> {
            switch (words[1]) {
                case "start" -> game.startServer();
                case "stop" -> game.stopServer();
                // Any word other than start or stop ticks the server, two words ticking once and a
                // third word giving the count: "server tick 5" runs five ticks.
                default -> { for (int i = words.length > 2 ? Integer.parseInt(words[2]) : 1; i > 0; i--) game.serverTick(); }
            }
            // Only the literal "tick" skips the saved-mode print; start, stop and any other word
            // include it.
            sent(game, !words[1].equals("tick"));
        });
        verbs.put("join", (game, words) -> {
            List<String> flags = List.of(words);
            // Flags are matched anywhere in the line: "op" joins at permission level 2 (otherwise
            // 0), and "nomod" joins without the mod.
            game.join(words[1], flags.contains("op") ? 2 : 0, !flags.contains("nomod"));
            sent(game, false);
        });
        verbs.put("attack", (game, words) -> EpicFight.attack(player(game, words[1])));
        verbs.put("hit", (game, words) -> EpicFight.hit(player(game, words[1]), words));
        // The local player's button is on its settings screen (key F9, click Custom, click Control, click Committed...).
        verbs.put("button", (game, words) -> {
            ServerPlayer player = player(game, words[1]);
            // Rejected for the integrated server's own player, since that player's button is on
            // the settings screen.
            if (player == PacketDistributor.localServerPlayer) throw new IllegalArgumentException("use the settings screen");
            // Another player's client sends the opposite of the mode every client was last told.
            PacketDistributor.sendFrom(player, new CombatNetwork.Request(CombatConfig.mode() != InterruptionPolicy.Mode.SMART));
            sent(game, true);
        });
        verbs.put("sent", (game, words) -> sent(game, true));
        verbs.put("ragdoll", (game, words) -> {
            ServerPlayer player = player(game, words[1]);
            // Only "on" mounts a new RagdollSeatEntity; any other word dismounts from whatever
            // vehicle the player is on.
            if (words[2].equals("on")) player.startRiding(new RagdollSeatEntity(player.level())); else player.stopRiding();
            System.out.println("  " + words[1] + " vehicle=" + (player.getVehicle() == null ? "-" : player.getVehicle().getType()));
        });
    }

    private static ServerPlayer player(GameHost game, String name) {
        // The first online player whose profile name matches exactly, case-sensitively.
        return game.server().getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().getName().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    /** Epic Fight's types are touched only in here, so the verbs register when Epic Fight is absent. */
    private static final class EpicFight {
        static void attack(ServerPlayer player) {
            // Plays the clip with a transition time of 0.
            patch(player).getAnimator().playAnimation(AnimationManager.byId("epicfight:attack"), 0F);
        }

        static void hit(ServerPlayer target, String[] words) {
            LivingEntityPatch patch = patch(target);
            StunType type = StunType.valueOf(words[2]);
            // The clip player is captured before the hurt call, so "during" describes the clip at
            // the moment of impact. The same player is inspected afterwards: a reaction now
            // playing at elapsed time 0 counts as a stun applied, and anything else counts as
            // suppressed.
            AnimationPlayer clip = patch.getAnimator().getPlayerFor(null);
            String during = String.format(Locale.ROOT, "%s t=%.2f committed=%s", clip.getAnimation(), clip.getElapsedTime(), committed(patch));
            // The impact defaults to 1, while the damage dealt stays a fixed 1 whatever the impact
            // is.
            float impact = words.length > 3 ? Float.parseFloat(words[3]) : 1F;
            // A new Zombie in the target's level is the attacker on each hit.
            target.hurt(new EpicFightDamageSource("mob", new Zombie(target.level()), type, impact), 1F);
            Object reaction = patch.getHitAnimation(type);
            String result = reaction == null ? "no reaction"
                    : clip.getAnimation() == reaction && clip.getElapsedTime() == 0 ? "stun applied (" + reaction + ")"
                    : "reaction suppressed (" + clip.getAnimation() + " goes on)";
            System.out.printf(Locale.ROOT, "  %s impact %.1f during %s: %s; pressure=%.3f%n", type, impact, during, result, pressure(target));
        }

        private static LivingEntityPatch patch(ServerPlayer player) {
            return EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class);
        }

        /**
         * Builds a bridge from the patch's own class loader on each call and samples whether its
         * current attack is committed; reflection failures become IllegalStateException.
         */
        private static boolean committed(LivingEntityPatch patch) {
            try {
                return new EpicFightCombatBridge(patch.getClass().getClassLoader()).sample(patch).attack().committed();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The payloads sent since the last call; with {@code state}, the saved mode and the local client's. */
    private static void sent(GameHost game, boolean state) {
        // Printing and clearing together ensure a payload is reported once.
        PacketDistributor.SENT.forEach(line -> System.out.println("  sent " + line));
        PacketDistributor.SENT.clear();
        // Without state, or with no server running, only the payloads are printed.
        if (!state || game.server() == null) return;
        try {
            // Prints the whole committedAttackInterruption line as written in the server config
            // file, or "-" when that line is absent.
            String saved = Files.readAllLines(game.configPath("examplemod", ModConfig.Type.SERVER)).stream()
                    .filter(line -> line.startsWith("committedAttackInterruption")).findFirst().orElse("-");
            System.out.println("  saved " + saved + "; local client mode=" + CombatNetwork.clientMode + " editable=" + CombatNetwork.clientEditable);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** CombatInterruption's pressure on the entity (read reflectively: the mod keeps it private). */
    @SuppressWarnings("unchecked")
    private static double pressure(LivingEntity entity) {
        try {
            // PRESSURE maps entities to their pressure; an entity with no entry reports 0,
            // otherwise the value at the level's current game time.
            Field field = CombatInterruption.class.getDeclaredField("PRESSURE");
            field.setAccessible(true);
            InterruptionPolicy.Pressure pressure = ((Map<LivingEntity, InterruptionPolicy.Pressure>) field.get(null)).get(entity);
            return pressure == null ? 0 : pressure.at(entity.level().getGameTime());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private CombatVerbs() {}
}
