package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's chat text. Styles are the renderer's, so only the text is kept. */
public final class Component {

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting... formats) {
        // Drops the formats, which the game keeps.
        return this;
    }

    /** The plain text, as chat shows it. */
    public String getString() {
        return text;
    }
}
