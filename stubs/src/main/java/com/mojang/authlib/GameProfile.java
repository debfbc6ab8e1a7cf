// Stand-in for Mojang authlib's GameProfile (host: Minecraft 1.21.1): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public String getName() {
        return name;
    }
}
