package com.mojang.brigadier.context;

/** Stand-in for Brigadier's command context: only the source that runs the command. */
public class CommandContext<S> {

    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
