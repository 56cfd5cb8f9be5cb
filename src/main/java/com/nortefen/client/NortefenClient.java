package com.nortefen.client;

import com.nortefen.Nortefen;
import com.nortefen.menu.CofferLayout;
import com.nortefen.net.Payloads;
import com.nortefen.registry.NortefenRegistry;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;

/**
 * Client wiring: screen registration, catalog/welcome receivers, prefs, craft link,
 * tooltip building, and the IPN lock reporter.
 */
public final class NortefenClient implements ClientModInitializer {

    private static List<Integer> lastLocks;

    @Override
    public void onInitializeClient() {

        // The layout is derived from the client's scaled window size.
        CofferLayout.clientSource = () -> {
            Minecraft mc = Minecraft.getInstance();
            return CofferLayout.forGui(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        };
        MenuScreens.register(NortefenRegistry.COFFER_MENU, CofferScreen::new);

        ClientPlayNetworking.registerGlobalReceiver(Payloads.Welcome.TYPE,
                (p, ctx) -> ClientBank.INSTANCE.onWelcome(p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Catalog.TYPE,
                (p, ctx) -> ClientBank.INSTANCE.onCatalog(p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.ActFail.TYPE,
                (p, ctx) -> ClientBank.INSTANCE.onActFail(p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.PrefsSync.TYPE,
                (p, ctx) -> ClientBank.INSTANCE.onPrefs(p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Body.TYPE,
                (p, ctx) -> ClientBank.INSTANCE.onBody(p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.CraftLink.TYPE,
                (p, ctx) -> ClientCraft.onLink(p));
        ClientCraft.init();
        // Tooltip text is built from a time-budgeted queue on the client tick.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ClientBank.INSTANCE.tickTooltips());
        ClientTickEvents.END_CLIENT_TICK.register(NortefenClient::reportIpnLocks);
        PersonalAccess.init();

        ClientPlayConnectionEvents.JOIN.register((listener, sender, mc) -> {
            // Per-server state is cleared on join as well as on disconnect, so nothing leaks
            // between servers.
            ClientBank.INSTANCE.reset();
            // Hello carries the protocol, the mod version and whether IPN is loaded.
            boolean ipn = FabricLoader.getInstance().isModLoaded("inventoryprofilesnext");
            String version = FabricLoader.getInstance().getModContainer(Nortefen.MOD_ID)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
            // PROTOCOL must match what onWelcome accepts; the IPN flag is sent in two fields.
            ClientPlayNetworking.send(new Payloads.Hello(Payloads.PROTOCOL, version, ipn, ipn));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, mc) -> {
            // Null makes the first check after reconnecting always send the lock list.
            lastLocks = null;
            ClientBank.INSTANCE.reset();
            ClientCraft.reset();
        });
    }

    /**
     * Reports IPN's locked slots: checked once a second, sent only when the set
     * changed, capped at 64 slots.
     */
    private static void reportIpnLocks(Minecraft mc) {
        // Nothing is sent until the server has welcomed this client and IPN is present.
        if (mc.player == null || !ClientBank.INSTANCE.welcomed() || !IpnBridge.loaded()) return;
        // Runs once every 20 player ticks, about once a second.
        if (mc.player.tickCount % 20 != 0) return;
        List<Integer> locks = IpnBridge.lockedSlots();
        // Comparing with the last list sent means an unchanged set is never sent again.
        if (locks.equals(lastLocks)) return;
        lastLocks = locks;
        ClientPlayNetworking.send(new Payloads.IpnLocks(
                locks.size() > 64 ? locks.subList(0, 64) : locks));
    }
}
