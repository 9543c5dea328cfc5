// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.EpicFightCapabilities: finds (here: lazily creates) an entity's patch.
package yesman.epicfight.world.capabilities;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class EpicFightCapabilities {
    /** The generation module's class, made for the local player. */
    private static final String LOCAL_PATCH = "yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch";
    private static final Map<Entity, LivingEntityPatch> PATCHES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The living entity's patch if it is of the type, else null: a LocalPlayerPatch for the local player, a PlayerPatch for other players. */
    public static <T> T getEntityPatch(Entity entity, Class<T> type) {
        if (!(entity instanceof LivingEntity living)) return null;
        // Creates a patch for any living entity; Epic Fight gives null when it attached none.
        Object patch = PATCHES.computeIfAbsent(entity, e -> create(living));
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    private static LivingEntityPatch create(LivingEntity entity) {
        if (entity instanceof LocalPlayer player) {
            try {
                return (LivingEntityPatch) Class.forName(LOCAL_PATCH, true, EpicFightCapabilities.class.getClassLoader())
                        .getConstructor(LocalPlayer.class).newInstance(player);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No Epic Fight generation module on the class path", e);
            }
        }
        return entity instanceof Player player ? new PlayerPatch(player) : new LivingEntityPatch(entity);
    }
}
