// Stand-in for Epic Fight's yesman.epicfight.client.events.engine.ControlEngine: the client input engine that sends skill cast requests.
package yesman.epicfight.client.events.engine;

public class ControlEngine {
    private static final ControlEngine INSTANCE = new ControlEngine();

    public static ControlEngine getInstance() { return INSTANCE; }
}
