// Stand-in for FML's mixin bootstrap (host: NeoForge 21.1), run as a Java agent before any game
// class loads: starts the real Mixin engine with this host's service, adds the [[mixins]] configs
// of every META-INF/neoforge.mods.toml on the class path, moves the environment to DEFAULT on the
// side given as the agent argument (CLIENT unless "SERVER"), then hands each loaded class's bytes
// to the Mixin transformer.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        agentmain(args, instrumentation);
    }

    public static void agentmain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            List<Config> mixins = TomlFormat.instance().createParser().parse(url).getOrElse("mixins", List.of());
            for (Config mixin : mixins) Mixins.addConfiguration(mixin.get("config"));
        }
        MixinEnvironment.getDefaultEnvironment().setSide("SERVER".equalsIgnoreCase(args)
                ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinHostService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null || TRANSFORMING.get() || name.startsWith("org/spongepowered/")
                        || name.startsWith("com/llamalad7/") || name.startsWith("java/") || name.startsWith("jdk/")) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    String className = name.replace('/', '.');
                    MixinHostService.LOADED.add(className);
                    byte[] out = transformer.transformClassBytes(className, className, bytes);
                    return out == bytes ? null : out;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    private MixinAgent() {
    }
}
