// The start: runs Nortefen on the stand-in host (stubs/), with one player typing commands.

import com.nortefen.registry.NortefenRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts a server on a world folder (argument, default {@code run/world}), joins one player with
 * the client half, places a coffer beside them, then runs each line of standard input as that
 * player's command and prints what the player was sent. {@code stop} or end of input stops.
 */
public final class NortefenExample {
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().initialize(true);
        Minecraft.getInstance().start();
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run/world"));
        server.start();
        ServerPlayer player = server.getPlayerList().placeNewPlayer("Player");
        // A local world: the player owns it, as in single player.
        server.setSingleplayerOwner(player.nameAndId());
        Minecraft.getInstance().connect(player);
        BlockPos at = player.blockPosition();
        player.level().setBlock(new BlockPos(at.getX() + 1, at.getY(), at.getZ()),
                NortefenRegistry.COFFER.defaultBlockState());
        // Chat lines, and what the client shows on the action bar (refusals arrive there).
        List<List<Component>> sent = List.of(player.systemMessages, player.overlayMessages,
                Minecraft.getInstance().player.overlayMessages);
        int[] seen = new int[sent.size()];
        print(sent, seen);
        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.isBlank()) continue;
            server.runCommand(player, line.strip());
            server.tick();
            Minecraft.getInstance().tick();
            print(sent, seen);
        }
        server.stop();
    }

    private static void print(List<List<Component>> sent, int[] seen) {
        for (int k = 0; k < sent.size(); k++) {
            List<Component> messages = sent.get(k);
            for (; seen[k] < messages.size(); seen[k]++) System.out.println(messages.get(seen[k]).getString());
        }
    }
}
