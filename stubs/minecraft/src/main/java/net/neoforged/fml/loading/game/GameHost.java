// Stand-in for FML's mod loading and the client's startup: finds and constructs mods, registers subscribers, runs the game.
package net.neoforged.fml.loading.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.ModFiles;
import net.neoforged.fml.loading.TransformingClassLoader;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The client host, with its integrated server. Loaded by the transforming loader, so every game type it touches is the transformed one. */
public final class GameHost {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;", SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static GameHost instance;

    private final Path gameDir;
    private final Map<String, Container> containers = new LinkedHashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private MinecraftServer server;
    private ServerLevel serverLevel;

    /** A mod's container: its id and its own mod bus. */
    public static final class Container extends ModContainer {
        Container(String modId, IEventBus modBus) { super(modId, modBus); }
    }

    private GameHost(Path gameDir) { this.gameDir = gameDir; }

    /** Boots the game once (later calls return the same host). */
    public static synchronized GameHost boot() {
        if (instance == null) {
            if (!(GameHost.class.getClassLoader() instanceof TransformingClassLoader))
                System.err.println("[host] GameHost is not loaded by the transforming loader: mixins will not apply."
                        + " Run with -Djava.system.class.loader=" + TransformingClassLoader.class.getName());
            Thread thread = Thread.currentThread();
            ClassLoader context = thread.getContextClassLoader();
            thread.setContextClassLoader(GameHost.class.getClassLoader());
            try {
                GameHost host = new GameHost(Path.of(System.getProperty("examplemod.gameDir", "run")).toAbsolutePath());
                host.start();
                instance = host;
            } finally {
                thread.setContextClassLoader(context);
            }
        }
        return instance;
    }

    private void start() {
        try { Files.createDirectories(gameDir.resolve("config")); } catch (IOException e) { throw new UncheckedIOException(e); }
        List<String[]> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        for (ModFiles.ModFile file : ModFiles.all()) {
            for (String id : file.modIds()) {
                Container container = new Container(id, BusBuilder.builder().build());
                containers.put(id, container);
                ModList.get().add(container);
            }
            scan(file, mods, subscribers);
        }
        for (String[] mod : mods) construct(mod[0], containers.get(mod[1]));
        for (String[] sub : subscribers) subscribe(sub[0], containers.get(sub[1]));
        for (Container container : containers.values()) {
            // SERVER configs load from the world when the server starts.
            container.getConfigs().forEach((type, spec) -> { if (type != ModConfig.Type.SERVER) spec.load(configPath(container.getModId(), type)); });
        }
        RegisterKeyMappingsEvent keys = postModBus(new RegisterKeyMappingsEvent());
        keyMappings.addAll(keys.mappings());
        RegisterClientReloadListenersEvent reload = postModBus(new RegisterClientReloadListenersEvent());
        reloadListeners.addAll(reload.listeners());
        postModBus(new RegisterPayloadHandlersEvent());
        postModBus(new FMLClientSetupEvent()).runEnqueuedWork();

        Minecraft mc = Minecraft.getInstance();
        mc.getWindow();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level);
        mc.level.addEntity(mc.player);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    /** Where a config of the given type lives (the contract's paths). */
    public Path configPath(String modId, ModConfig.Type type) {
        return type == ModConfig.Type.SERVER ? gameDir.resolve("saves/world/serverconfig/" + modId + "-server.toml")
                : gameDir.resolve("config/" + modId + "-" + type.name().toLowerCase() + ".toml");
    }

    /** Reads the visible @Mod and @EventBusSubscriber annotations of the file's classes with ASM, loading none. */
    private void scan(ModFiles.ModFile file, List<String[]> mods, List<String[]> subscribers) {
        String owner = file.modIds().isEmpty() ? null : file.modIds().get(0);
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(file.root())) { classes = walk.filter(p -> p.toString().endsWith(".class")).toList(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        for (Path path : classes) {
            Map<String, Map<String, Object>> found = new HashMap<>();
            String[] name = new String[1];
            try (InputStream in = Files.newInputStream(path)) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override public void visit(int v, int access, String n, String sig, String sup, String[] itf) { name[0] = n.replace('/', '.'); }
                    @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (!visible || !(desc.equals(MOD) || desc.equals(SUBSCRIBER))) return null;
                        Map<String, Object> values = new HashMap<>();
                        found.put(desc, values);
                        return new Values(values, null);
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } catch (IOException e) { throw new UncheckedIOException(e); }
            if (found.containsKey(MOD)) mods.add(new String[] {name[0], (String) found.get(MOD).get("value")});
            Map<String, Object> sub = found.get(SUBSCRIBER);
            if (sub != null && (!sub.containsKey("value") || ((List<?>) sub.get("value")).contains(Dist.CLIENT.name()))) {
                String modid = (String) sub.getOrDefault("modid", "");
                subscribers.add(new String[] {name[0], modid.isEmpty() ? owner : modid});
            }
        }
    }

    /** Annotation values: plain values, enum constant names, arrays as lists. */
    private static final class Values extends AnnotationVisitor {
        private final Map<String, Object> map;
        private final List<Object> list;
        Values(Map<String, Object> map, List<Object> list) { super(Opcodes.ASM9); this.map = map; this.list = list; }
        private void put(String name, Object value) { if (list != null) list.add(value); else map.put(name, value); }
        @Override public void visit(String name, Object value) { put(name, value); }
        @Override public void visitEnum(String name, String desc, String value) { put(name, value); }
        @Override public AnnotationVisitor visitArray(String name) { List<Object> l = new ArrayList<>(); put(name, l); return new Values(null, l); }
    }

    /** Adds a listener for each public static @SubscribeEvent method, on the bus its event type belongs to. */
    @SuppressWarnings("unchecked")
    private void subscribe(String className, Container container) {
        Class<?> type = load(className, false);
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent at = method.getAnnotation(SubscribeEvent.class);
            if (at == null) continue;
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalStateException("@SubscribeEvent method must be static with one Event parameter: " + method);
            }
            boolean modBus = IModBusEvent.class.isAssignableFrom(params[0]);
            if (modBus && container == null) throw new IllegalStateException("No mod for mod-bus subscriber " + method);
            IEventBus bus = modBus ? container.getEventBus() : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(at.priority(), at.receiveCanceled(), (Class<Event>) params[0], event -> invoke(method, null, event));
        }
    }

    private void construct(String className, Container container) {
        if (container == null) throw new IllegalStateException("@Mod class " + className + " names no mod of its mods.toml");
        // NeoForge requires exactly one public constructor whose parameters all come from its
        // supported set, and fails otherwise. This stub instead takes the constructor with the
        // most parameters, private ones included.
        Constructor<?> ctor = Arrays.stream(load(className, true).getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = ctor.getParameterTypes()[i];
            // Any parameter type other than IEventBus or Dist gets the container here, where
            // NeoForge rejects a constructor argument type it does not support.
            args[i] = p == IEventBus.class ? container.getEventBus() : p == Dist.class ? Dist.CLIENT : container;
        }
        ctor.setAccessible(true);
        try { ctor.newInstance(args); }
        catch (InvocationTargetException e) { throw rethrow(e.getCause()); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static Class<?> load(String name, boolean initialize) {
        try { return Class.forName(name, initialize, GameHost.class.getClassLoader()); }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try { return method.invoke(target, args); }
        catch (InvocationTargetException e) { throw rethrow(e.getCause()); }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) throw r;
        if (t instanceof Error e) throw e;
        throw new IllegalStateException(t);
    }

    /** Posts a mod-bus event to every mod's bus, in mod order. */
    public <T extends Event & IModBusEvent> T postModBus(T event) {
        for (Container container : containers.values()) container.getEventBus().post(event);
        return event;
    }

    /** One client tick. */
    public void tick() { Minecraft.getInstance().tick(); }

    /** One frame at the given partial tick. */
    public void frame(float partialTick) { Minecraft.getInstance().render(partialTick); }

    /** A key press: to the open screen if any, else a click on every key mapping bound to the key. */
    public void pressKey(int glfwKey) {
        Minecraft mc = Minecraft.getInstance();
        // Scan code and modifiers are always 0 here, where the game passes the key's real scan
        // code and the modifiers held.
        if (mc.screen != null) mc.screen.keyPressed(glfwKey, 0, 0);
        else KeyMapping.click(glfwKey);
    }

    /** Runs every registered resource-manager reload listener (a resource reload). */
    public void reloadResources() {
        // Only ResourceManagerReloadListener instances run, and they get a null resource manager.
        // A real reload runs every PreparableReloadListener and passes the game's resource
        // manager.
        for (PreparableReloadListener l : reloadListeners) if (l instanceof ResourceManagerReloadListener r) r.onResourceManagerReload(null);
    }

    /** Starts the integrated server (SERVER configs read from the world's serverconfig); the local player joins as its owner, without cheats (permission 0). */
    public ServerPlayer startServer() {
        server = new MinecraftServer(Minecraft.getInstance().player.getGameProfile());
        serverLevel = new ServerLevel();
        serverConfigs((id, spec) -> spec.load(configPath(id, ModConfig.Type.SERVER)));
        return join(Minecraft.getInstance().player.getGameProfile().getName(), 0, true);
    }

    /** A player joins (PlayerLoggedInEvent): a client with the mod negotiates every registered channel, one without none. */
    public ServerPlayer join(String name, int permissionLevel, boolean withMod) {
        Set<String> channels = withMod ? PayloadRegistrar.channels() : Set.of();
        // Minecraft's offline-mode UUID hashes "OfflinePlayer:" followed by the name. This one
        // hashes the bare name, so it differs from the UUID a real offline server would give the
        // same player.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, serverLevel, new BlockPos(0, 64, 0), profile, channels);
        player.permissionLevel = permissionLevel;
        if (server.isSingleplayerOwner(profile)) { // the local client
            PacketDistributor.localServerPlayer = player;
            Minecraft.getInstance().connection = new ClientPacketListener(channels);
        }
        server.getPlayerList().getPlayers().add(player);
        serverLevel.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** One server tick: removed entities leave the level (EntityLeaveLevelEvent), the others tick (EntityTickEvent.Post); then ServerTickEvent.Post. */
    public void serverTick() {
        serverLevel.tickTime();
        for (Entity entity : List.copyOf(serverLevel.getAllEntities())) {
            if (entity.isRemoved()) {
                serverLevel.getAllEntities().remove(entity);
                server.getPlayerList().getPlayers().remove(entity);
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, serverLevel));
            } else {
                entity.tick();
                // Only EntityTickEvent.Post is posted, with no Pre before the tick as NeoForge
                // posts it. Likewise only ServerTickEvent.Post follows, with no
                // ServerTickEvent.Pre.
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    /** Stops the server if one runs: ServerStoppedEvent, SERVER configs unloaded, the local client disconnected. */
    public void stopServer() {
        if (server == null) return;
        // NeoForge posts ServerStoppingEvent before ServerStoppedEvent; only the latter is posted
        // here, and no logout events fire for the joined players.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        serverConfigs((id, spec) -> spec.unload());
        PacketDistributor.localServerPlayer = null;
        Minecraft.getInstance().connection = null;
        server = null;
        serverLevel = null;
    }

    private void serverConfigs(java.util.function.BiConsumer<String, ModConfigSpec> action) {
        for (Container c : containers.values()) {
            ModConfigSpec spec = c.getConfigs().get(ModConfig.Type.SERVER);
            if (spec != null) action.accept(c.getModId(), spec);
        }
    }

    /** The running server, or null. */
    public MinecraftServer server() { return server; }
    public Path gameDir() { return gameDir; }
    public List<KeyMapping> keyMappings() { return List.copyOf(keyMappings); }
    public ModContainer container(String modId) { return containers.get(modId); }
}
