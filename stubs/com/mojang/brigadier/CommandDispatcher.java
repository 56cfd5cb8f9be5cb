// Stand-in for Brigadier's CommandDispatcher: a tree of registered commands that parses, runs and completes lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses the whole line against the nodes the source may use and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> p = parse(root, input, 0, source, new HashMap<>(), true);
        return p.node().getCommand().run(new CommandContext<>(source, input, p.arguments()));
    }

    /** Completions for the last word of {@code input} (literals by prefix, arguments by their provider). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw line and source, where Brigadier takes ParseResults; the word completed is
        // the text after the last space.
        int start = input.lastIndexOf(' ') + 1;
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        Parsed<S> at;
        try {
            at = start == 0 ? new Parsed<>(root, new HashMap<>()) : parse(root, input.substring(0, start - 1), 0, source, new HashMap<>(), false);
        } catch (CommandSyntaxException e) {
            return builder.buildFuture();
        }
        for (CommandNode<S> child : at.node().getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.isLiteral()) {
                // A case-sensitive prefix match, where Brigadier compares the lowercase forms.
                if (child.getName().startsWith(builder.getRemaining())) builder.suggest(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                try {
                    child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, at.arguments()), builder)
                            .join().getList().forEach(builder::suggest);
                } catch (CommandSyntaxException e) {
                    // no completions from this argument
                }
            }
        }
        return builder.buildFuture();
    }

    private Parsed<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> args,
            boolean needCommand) throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        // Unlike Brigadier, which follows only a literal whose word matches, this tries each
        // usable child in turn and backtracks, so a failed literal branch can still fall through
        // to a sibling argument; the first full match wins.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Map<String, Object> next = new HashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (!child.isLiteral()) next.put(child.getName(), value);
                if (reader.canRead() && reader.peek() != ' ') throw error("Expected whitespace", input, reader.getCursor());
            } catch (CommandSyntaxException e) {
                // a bad argument value says more than a word that is not this literal
                if (!child.isLiteral()) failure = e;
                else if (failure == null) failure = error("Unknown or incomplete command", input, cursor);
                continue;
            }
            if (!reader.canRead()) {
                if (!needCommand || child.getCommand() != null) return new Parsed<>(child, next);
                failure = error("Unknown or incomplete command", input, reader.getCursor());
                continue;
            }
            reader.skip();
            try {
                return parse(child, input, reader.getCursor(), source, next, needCommand);
            } catch (CommandSyntaxException e) {
                failure = e; // a failure further along the line says more than one here
            }
        }
        throw failure != null ? failure : error("Incorrect argument for command", input, cursor);
    }

    private static CommandSyntaxException error(String what, String input, int at) {
        return new CommandSyntaxException(what + " at position " + at + ": " + input.substring(0, Math.min(at, input.length())) + "<--[HERE]");
    }
}
