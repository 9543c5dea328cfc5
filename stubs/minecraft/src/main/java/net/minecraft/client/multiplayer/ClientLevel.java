// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's world and its entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel() { super(true); }

    public void addEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); }

    public List<Entity> entitiesForRendering() { return entities; }
}
