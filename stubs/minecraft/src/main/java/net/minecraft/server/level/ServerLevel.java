// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's world and its entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel() { super(false); }

    public boolean addFreshEntity(Entity entity) { return !entities.contains(entity) && entities.add(entity); }

    /** Stand-in: the live list (the host drops removed entities from it). */
    public List<Entity> getAllEntities() { return entities; }
}
