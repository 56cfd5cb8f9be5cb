package com.nortefen.command;

import com.nortefen.server.NortefenConfig;
import com.nortefen.server.NortefenServer;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * {@code /nortefen} opens the player's own coffer; {@code /nortefen config [reload | <key> [<value>]]}
 * lists, shows, changes or reloads the server settings.
 *
 * <p>The config branch exists only for the console and for players who
 * {@link NortefenConfig#mayConfigure may configure}; for anyone else it is an unknown command.
 */
public final class NortefenCommand {
    private NortefenCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("nortefen")
                .executes(ctx -> openPersonal(ctx.getSource()))
                .then(Commands.literal("config")
                        .requires(NortefenCommand::mayConfigure)
                        .executes(ctx -> list(ctx.getSource()))
                        // The literal is tried before the key argument, so "reload" is never read as a key.
                        .then(Commands.literal("reload")
                                .executes(ctx -> reload(ctx.getSource())))
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(NortefenConfig.KEYS, b))
                                .executes(ctx -> show(ctx.getSource(), StringArgumentType.getString(ctx, "key")))
                                // Greedy, so a value with spaces reaches setConfig and is refused there
                                // with its reason rather than as a syntax error.
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> set(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "key"),
                                                StringArgumentType.getString(ctx, "value")))))));
    }

    /** The console may always; a player needs the same gate as every other config change. */
    private static boolean mayConfigure(CommandSourceStack source) {
        ServerPlayer p = source.getPlayer();
        return p == null || NortefenConfig.mayConfigure(p);
    }

    /** The running core, or null after telling the source there is none. */
    private static @Nullable NortefenServer running(CommandSourceStack source) {
        NortefenServer s = NortefenServer.of(source.getServer());
        if (s == null) source.sendFailure(Component.translatable("nortefen.command.unavailable"));
        return s;
    }

    private static int openPersonal(CommandSourceStack source) throws CommandSyntaxException {
        // Throws for the console, which has no coffer to open.
        ServerPlayer p = source.getPlayerOrException();
        NortefenServer s = running(source);
        if (s == null) return 0;
        s.openPersonal(p);
        return Command.SINGLE_SUCCESS;
    }

    private static Component line(String key, NortefenConfig config) {
        return Component.literal(key + " = " + config.value(key));
    }

    private static int list(CommandSourceStack source) {
        NortefenServer s = running(source);
        if (s == null) return 0;
        // One snapshot for the whole listing, so every line comes from the same settings.
        NortefenConfig config = s.config();
        for (String key : NortefenConfig.KEYS) source.sendSuccess(() -> line(key, config), false);
        String problem = s.configProblem();
        if (problem != null)
            source.sendFailure(Component.translatable("nortefen.message.config_unreadable", problem));
        return NortefenConfig.KEYS.size();
    }

    private static int show(CommandSourceStack source, String key) {
        NortefenServer s = running(source);
        if (s == null) return 0;
        // value() throws on an unknown key, so the key is checked here and reported instead.
        if (!NortefenConfig.KEYS.contains(key)) {
            source.sendFailure(Component.translatable("nortefen.command.config.unknown", key));
            return 0;
        }
        source.sendSuccess(() -> line(key, s.config()), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int set(CommandSourceStack source, String key, String value) {
        NortefenServer s = running(source);
        if (s == null) return 0;
        try {
            s.setConfig(key, value);
        } catch (IOException | RuntimeException e) {
            // A bad key, a bad value or an unwritable file: setConfig changed nothing.
            String why = e.getMessage() == null ? e.toString() : e.getMessage();
            source.sendFailure(Component.translatable("nortefen.command.config.rejected", key, why));
            return 0;
        }
        // The value is read back, so the reply shows it as stored (e.g. lowercased).
        source.sendSuccess(() -> line(key, s.config()), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int reload(CommandSourceStack source) {
        NortefenServer s = running(source);
        if (s == null) return 0;
        s.reloadConfig();
        String problem = s.configProblem();
        if (problem != null) {
            // The restrictive settings now apply; say why, as the hello does.
            source.sendFailure(Component.translatable("nortefen.message.config_unreadable", problem));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("nortefen.command.config.reloaded"), true);
        return Command.SINGLE_SUCCESS;
    }
}
