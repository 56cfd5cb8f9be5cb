package com.nortefen.block;

import com.nortefen.server.NortefenServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The coffer: a plain block that opens the shared coffer for whoever uses it. It holds no block
 * entity and no state; the stock lives in the server's bank.
 */
public final class CofferBlock extends Block {

    public CofferBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Opens the shared coffer on the server (which refuses a client without the mod); the client
     * only reports success.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            NortefenServer s = NortefenServer.of(sp.level().getServer());
            if (s != null) s.openShared(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
