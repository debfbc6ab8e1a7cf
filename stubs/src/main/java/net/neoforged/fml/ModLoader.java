// Stand-in for FML's mod loading (host: NeoForge 21.1): reads each META-INF/neoforge.mods.toml on
// the class path, finds the @Mod class and the @EventBusSubscriber classes for the running side by
// reading class files (nothing else is loaded, mixin classes least of all), constructs the mod with
// its mod bus and container, registers the subscribers on the game bus, loads the configs and posts
// RegisterPayloadHandlersEvent on the mod bus. Server configs load per world with the server.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final Set<ModConfigSpec> LOADED_CONFIGS = new LinkedHashSet<>();

    /** What a scan of one mod's class files found: its @Mod class and its subscribers for a side. */
    public record Scan(String modClass, List<String> subscribers) {
    }

    public static List<ModContainer> getMods() {
        return MODS;
    }

    public static void load(Dist dist, Path gameDir) throws Exception {
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            List<Config> mods = TomlFormat.instance().createParser().parse(url).get("mods");
            for (Config mod : mods) {
                String modId = mod.get("modId");
                Scan scan = scan(modId, root(url), dist);
                IEventBus modBus = BusBuilder.builder().build();
                ModContainer container = new ModContainer(modId, modBus);
                Class.forName(scan.modClass()).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                for (String subscriber : scan.subscribers()) NeoForge.EVENT_BUS.register(Class.forName(subscriber));
                MODS.add(container);
            }
        }
        if (dist == Dist.CLIENT) loadConfigs(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        for (ModContainer mod : MODS) mod.getEventBus().post(new RegisterPayloadHandlersEvent());
    }

    /** Reads every config of that type from its file in dir (written with defaults when missing). */
    public static void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModContainer mod : MODS) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.type() != type) continue;
                config.spec().load(dir.resolve(config.fileName()));
                LOADED_CONFIGS.add(config.spec());
            }
        }
    }

    /** Writes every loaded config back to its file. */
    public static void saveConfigs() {
        LOADED_CONFIGS.forEach(ModConfigSpec::save);
    }

    public static Scan scan(String modId, Path root, Dist dist) throws IOException {
        String modClass = null;
        List<String> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations != null ? node.visibleAnnotations : List.<AnnotationNode>of()) {
                    Map<String, Object> values = values(annotation);
                    String name = node.name.replace('/', '.');
                    if (annotation.desc.equals(MOD) && modId.equals(values.get("value"))) modClass = name;
                    if (annotation.desc.equals(SUBSCRIBER) && modId.equals(values.getOrDefault("modid", modId))
                            && onSide(values.get("value"), dist)) {
                        subscribers.add(name);
                    }
                }
            }
        }
        if (modClass == null) throw new IllegalStateException("No @Mod class for " + modId + " under " + root);
        return new Scan(modClass, subscribers);
    }

    // An enum array is read as a list of {descriptor, constant name} pairs; absent means both sides.
    private static boolean onSide(Object sides, Dist dist) {
        if (sides == null) return true;
        for (Object side : (List<?>) sides) {
            if (((String[]) side)[1].equals(dist.name())) return true;
        }
        return false;
    }

    private static Map<String, Object> values(AnnotationNode annotation) {
        Map<String, Object> values = new java.util.HashMap<>();
        List<Object> raw = annotation.values != null ? annotation.values : List.of();
        for (int i = 0; i < raw.size(); i += 2) values.put((String) raw.get(i), raw.get(i + 1));
        return values;
    }

    private static Path root(URL modsToml) throws Exception {
        URI uri = modsToml.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // opened by an earlier scan
            }
        }
        return Path.of(uri).getParent().getParent();
    }

    private ModLoader() {
    }
}
