// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: picks the renderer of an entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final PlayerRenderer playerRenderer = new PlayerRenderer();
    private final EntityRenderer<Entity> plain = new EntityRenderer<>() {};

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Non-players get a renderer that draws nothing, unlike the game.
        return (EntityRenderer<? super T>) (entity instanceof Player ? playerRenderer : plain);
    }

    /** Packed block and sky light at the entity: the stand-in world is lit fully (both 15). */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTicks) { return 15 << 20 | 15 << 4; }
}
