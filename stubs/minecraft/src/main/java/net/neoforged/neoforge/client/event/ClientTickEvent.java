// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: posted around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted at the end of the client tick. */
    public static class Post extends ClientTickEvent {}
}
