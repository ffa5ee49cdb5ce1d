package net.minecraft;

/** Stand-in for Minecraft's chat formatting codes: the ones this mod styles chat with. */
public enum ChatFormatting {
    AQUA, BOLD, GRAY, GREEN, RED, YELLOW
}
