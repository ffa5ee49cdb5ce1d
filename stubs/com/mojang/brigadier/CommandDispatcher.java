package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's dispatcher: holds literal commands and runs one typed line. Only
 * argument-less literals, which is all this mod registers.
 */
public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> commands = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command);
    }

    /**
     * Runs {@code input} as {@code source}. A command whose requirement the source fails is
     * treated as unknown, so a player cannot tell that it exists.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Matches the whole stripped line to a literal, whereas Brigadier parses arguments and
        // child nodes.
        LiteralArgumentBuilder<S> command = commands.get(input.strip());
        if (command == null || command.getCommand() == null || !command.getRequirement().test(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.getCommand().run(new CommandContext<>(source));
    }
}
