// Stand-in for Mojang's com.mojang.brigadier.arguments.ArgumentType: turns the typed text of an argument into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** @param text one word, or the rest of the line when {@link #greedy()} */
    T parse(String text) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }
}
