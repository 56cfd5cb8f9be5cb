// Stand-in for Minecraft's ServerLevel: the server's level, with its server and a POI manager fed by setBlock.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public PoiManager getPoiManager() { return poiManager; }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        boolean changed = super.setBlock(pos, state);
        poiManager.update(pos, state);
        return changed;
    }
}
