package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's rejection of a typed command. */
public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
