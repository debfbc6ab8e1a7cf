// Stand-in for FML's ModContainer (host: NeoForge 21.1): a loaded mod, its event bus and its configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // NeoForge hands the config to its config tracker; here it only joins this list until
        // ModLoader.loadConfigs reads it.
        configs.add(new ModConfig(type, spec, modId + "-" + type.extension() + ".toml"));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
