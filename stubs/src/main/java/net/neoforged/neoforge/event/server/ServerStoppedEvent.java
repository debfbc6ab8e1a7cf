// Stand-in for NeoForge's ServerStoppedEvent (host: NeoForge 21.1): posted after the world is saved
// on stop.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
