// Stand-in for Brigadier's StringArgumentType (word() only), which no registry serves.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** An unquoted word: letters, digits and _ - . + only. */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) {
        if (!word.matches("[0-9A-Za-z_.+-]+")) {
            throw new IllegalArgumentException("Expected whitespace to end one argument, but found trailing data: " + word);
        }
        return word;
    }
}
