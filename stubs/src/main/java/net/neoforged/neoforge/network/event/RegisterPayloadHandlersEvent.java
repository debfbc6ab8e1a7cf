// Stand-in for NeoForge's RegisterPayloadHandlersEvent (host: NeoForge 21.1): posted on each mod
// bus so mods register their payloads (one integrated game: every version matches).
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(false);
    }
}
