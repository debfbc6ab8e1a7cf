// Stand-in for Mojang authlib's GameProfile (host: Minecraft 1.21.1): a player's name.
package com.mojang.authlib;

public record GameProfile(String name) {
    public String getName() {
        return name;
    }
}
