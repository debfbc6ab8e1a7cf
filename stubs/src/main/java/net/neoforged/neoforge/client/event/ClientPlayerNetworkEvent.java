// Stand-in for NeoForge's ClientPlayerNetworkEvent (host: NeoForge 21.1): posted when the client
// disconnects.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
