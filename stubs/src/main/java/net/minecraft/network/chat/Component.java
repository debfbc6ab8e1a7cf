// Stand-in for Minecraft's chat Component (host: Minecraft 1.21.1): plain text with appended parts
// (styles are accepted and not drawn: the host prints text).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Component {
    private final StringBuilder text;

    private Component(String text) {
        this.text = new StringBuilder(text);
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component append(Component other) {
        text.append(other.getString());
        return this;
    }

    public Component withStyle(ChatFormatting style) {
        return this;
    }

    public String getString() {
        return text.toString();
    }
}
