package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's command source: a permission level and where its chat lines go. */
public class CommandSourceStack {

    private final int permissionLevel;
    private final Consumer<Component> chat;

    public CommandSourceStack(int permissionLevel, Consumer<Component> chat) {
        this.permissionLevel = permissionLevel;
        this.chat = chat;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Ignores allowLogging, which Minecraft uses to echo the message to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        chat.accept(message.get());
    }

    public void sendFailure(Component message) {
        chat.accept(message);
    }
}
