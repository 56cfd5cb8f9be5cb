/*
 * Sets up Nortefen on the server. Payload types are registered before any receiver uses them. Each
 * server's start, stop and end-of-tick are tied to a per-server NortefenServer. Receivers look
 * that instance up with NortefenServer.of and do nothing when it returns null; the Act receiver
 * calls Bank.act directly instead.
 */
package com.nortefen;

import com.nortefen.command.NortefenCommand;
import com.nortefen.net.Payloads;
import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.Bank;
import com.nortefen.server.NortefenServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entrypoint: registers attachments, registry content and payloads, hooks the
 * server lifecycle to the per-server {@link NortefenServer}, and wires the packet
 * receivers and commands.
 */
public final class Nortefen implements ModInitializer {

    public static final String MOD_ID = "nortefen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds an identifier in the mod's namespace; for example, id("gen") gives "nortefen:gen",
     * the key of the generation attachment.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Attachment and registry init run first so their static registration happens during mod
        // init, ahead of any server or player using them.
        NortefenAttachments.init();
        NortefenRegistry.init();
        Payloads.register();

        ServerLifecycleEvents.SERVER_STARTING.register(NortefenServer::start);
        // Players' open coffer menus are closed while the server and player list still exist, so
        // their state is settled before the per-server instance is torn down in SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            NortefenServer s = NortefenServer.of(server);
            if (s != null) server.getPlayerList().getPlayers().forEach(s::closeForSave);
        });
        // Tear-down runs after SERVER_STOPPING, so the coffer menus are already closed through the
        // same instance.
        ServerLifecycleEvents.SERVER_STOPPED.register(NortefenServer::stop);
        // Runs once at the end of every server tick, and only while a per-server instance exists.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            NortefenServer s = NortefenServer.of(server);
            if (s != null) s.tick();
        });

        ServerPlayNetworking.registerGlobalReceiver(Payloads.Hello.TYPE,
                (payload, ctx) -> {
                    NortefenServer s = NortefenServer.of(ctx.server());
                    if (s != null) s.hello(ctx.player(), payload);
                });
        // Unlike the receivers around it, this one does no NortefenServer lookup or null check
        // here.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Act.TYPE,
                (payload, ctx) -> Bank.act(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.BodyRequest.TYPE,
                (payload, ctx) -> {
                    NortefenServer s = NortefenServer.of(ctx.server());
                    // Bodies are only served once the player has said hello.
                    if (s != null && s.handshakes().said(ctx.player()))
                        s.catalogs().bodies(ctx.player(), payload.netIds());
                });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.IpnLocks.TYPE,
                (payload, ctx) -> {
                    NortefenServer s = NortefenServer.of(ctx.server());
                    // The slot list is passed on as received; the client side caps it at 64
                    // entries.
                    if (s != null) s.handshakes().ipnLocks(ctx.player(), payload.slots());
                });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.OpenPersonal.TYPE,
                (payload, ctx) -> {
                    NortefenServer s = NortefenServer.of(ctx.server());
                    if (s != null) s.openPersonal(ctx.player());
                });

        // Command registration is delegated wholly to NortefenCommand.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                NortefenCommand.register(dispatcher));
    }
}
