// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException: a typed line that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
