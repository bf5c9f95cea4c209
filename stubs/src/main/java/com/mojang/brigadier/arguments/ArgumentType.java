// Stand-in for Brigadier's ArgumentType, which no registry serves.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Parses one word of the command line; throws IllegalArgumentException when it does not fit. */
    T parse(String word);
}
