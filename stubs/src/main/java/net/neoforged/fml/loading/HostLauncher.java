// Stand-in for FML's mod loader and launcher, written for this project from the way the mod calls it.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import mezz.jei.api.JeiHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod the way FML does for single-player, then runs the integrated server.
 *
 * <p>Loading (once per JVM): finds the {@code @Mod} class among the mod's classes on the class
 * path and constructs it with the mod bus and its {@link ModContainer}; registers the static
 * {@code @SubscribeEvent} methods of every {@code @EventBusSubscriber} class by event type; fires
 * {@link RegisterEvent} per registry, loads the configs, then the setup and registration events,
 * the client's registration events and the creative tab contents.
 *
 * <p>{@link #start(Path)} then starts a server on a save folder with one logged-in player.
 */
public final class HostLauncher {
    public static final String MOD_ID = "industrial_facilities";
    private static final String MOD_PACKAGE = "fr/calvotia/industrialfacilities";

    private static IEventBus modBus;
    private static ModContainer container;
    private static List<Class<?>> modClasses;

    private HostLauncher() {
    }

    /** Loads the mod (first call only), then starts a server on {@code saveDir} with one player. */
    public static synchronized MinecraftServer start(Path saveDir) {
        loadMod(saveDir);
        MinecraftServer server = new MinecraftServer(saveDir);
        server.start();
        ServerPlayer player = server.login("Player");
        // The local client joins as that player; JEI loads once the player is in the world.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(server.overworld());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, player.getGameProfile());
        minecraft.player.setPos(player.position());
        JeiHost.load(modClasses);
        return server;
    }

    /** Loads the mod once; the game folder of the first load holds the config folder. */
    private static void loadMod(Path gameDir) {
        if (modBus != null) return;
        FMLPaths.setGameDir(gameDir);
        modClasses = findModClasses();
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        container = new ModContainer(MOD_ID);
        construct();
        for (Class<?> type : modClasses) subscribe(type);

        for (var entry : RegisterEvent.registries().entrySet()) modBus.post(new RegisterEvent(entry.getKey(), entry.getValue()));
        for (ModConfig config : container.getConfigs()) config.spec().load(FMLPaths.CONFIGDIR.get().resolve(config.fileName()));
        postSetup(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        ClientLoader.load(modBus);
        postSetup(new FMLClientSetupEvent());
        ClientLoader.afterSetup(modBus);
        // Built once here; Minecraft rebuilds creative tab contents when permissions, feature
        // flags or registries change, as on joining a world.
        CreativeTabs.build(modBus);
    }

    private static void postSetup(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    /** Constructs the @Mod class, giving each constructor parameter by its type. */
    private static void construct() {
        Class<?> modClass = modClasses.stream()
                .filter(type -> type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(MOD_ID))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class on the class path"));
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) arguments[i] = modBus;
            else if (parameters[i] == ModContainer.class) arguments[i] = container;
            else if (parameters[i] == Dist.class) arguments[i] = Dist.CLIENT;
            else throw new IllegalStateException("Cannot inject " + parameters[i] + " into " + modClass.getName());
        }
        try {
            constructor.setAccessible(true);
            constructor.newInstance(arguments);
        } catch (InvocationTargetException error) {
            throw rethrow(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Registers the static @SubscribeEvent methods of an @EventBusSubscriber class for the client
     * side: events that implement IModBusEvent go to the mod bus, the others to NeoForge.EVENT_BUS.
     */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> type) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(MOD_ID))) return;
        // The host is a physical client running the integrated server, as in single-player.
        if (!List.of(subscriber.value()).contains(Dist.CLIENT)) return;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalStateException("@SubscribeEvent method " + method + " must be static with one Event parameter");
            Class<Event> eventType = (Class<Event>) method.getParameterTypes()[0];
            method.setAccessible(true);
            Consumer<Event> listener = event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException error) {
                    throw rethrow(error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
            };
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, listener);
        }
    }

    private static RuntimeException rethrow(Throwable error) {
        if (error instanceof RuntimeException runtime) throw runtime;
        if (error instanceof Error fatal) throw fatal;
        throw new IllegalStateException(error);
    }

    /** Every class under the mod's package on the class path, sorted by name. */
    private static List<Class<?>> findModClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : ClassPathResources.list(MOD_PACKAGE).keySet()) {
            if (!name.endsWith(".class") || name.endsWith("package-info.class")) continue;
            try {
                // Classes are loaded but not initialized; FML finds its annotations by scanning
                // class files without loading them.
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, HostLauncher.class.getClassLoader()));
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }
        return classes;
    }

    /** What the mod registered: the count and ids of each registry, for the console. */
    private static String describeRegistries() {
        StringBuilder text = new StringBuilder();
        for (var entry : RegisterEvent.registries().entrySet()) {
            ResourceKey<? extends Registry<?>> key = entry.getKey();
            List<String> ids = entry.getValue().keySet().stream().map(Object::toString)
                    .filter(id -> id.startsWith(MOD_ID + ":")).sorted().toList();
            text.append(key.location()).append(": ").append(ids.size()).append('\n');
            for (String id : ids) text.append("  ").append(id).append('\n');
        }
        return text.toString();
    }

    /**
     * Starts the integrated server on {@code run/} (or the folder given as first argument), prints
     * what the mod registered, ticks at 20 TPS and runs the commands read from standard input;
     * {@code stop} saves and ends.
     */
    public static void main(String[] args) throws InterruptedException {
        Path saveDir = Path.of(args.length > 0 ? args[0] : "run");
        MinecraftServer server = start(saveDir);
        System.out.print(describeRegistries());
        System.out.println("Server started on " + saveDir.toAbsolutePath() + "; type commands, 'stop' to end.");
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // Standard input closed.
            }
            input.add("stop");
        }, "Server console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = input.poll()) != null; ) {
                line = line.strip();
                if (line.isEmpty()) continue;
                if (line.equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    server.runConsoleCommand(line);
                } catch (RuntimeException error) {
                    System.out.println("Command failed: " + error);
                }
            }
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            // A late tick restarts the schedule from now, so missed ticks are never run;
            // Minecraft's server runs ticks back to back to catch up unless far behind.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }
}
