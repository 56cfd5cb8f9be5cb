// Stand-in for Minecraft's ServerPlayerGameMode: item use in hand and on blocks (mixin target; no mixins applied here).
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** Starts using the held item; completeUsingItem finishes (consumes) it. */
    public InteractionResult useItem(ServerPlayer who, Level level, ItemStack stack, InteractionHand hand) {
        if (who.isSpectator() || stack.isEmpty()) return InteractionResult.PASS;
        who.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** The block is used first; otherwise a held block item is placed above it. */
    public InteractionResult useItemOn(ServerPlayer who, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (who.isSpectator()) return InteractionResult.PASS;
        InteractionResult r = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, who, hit);
        if (r != InteractionResult.PASS) return r;
        if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
        // Always places above the hit block. Vanilla places on the side of the clicked face.
        var at = hit.getBlockPos().above();
        if (!level.getBlockState(at).is(Blocks.AIR)) return InteractionResult.FAIL;
        level.setBlock(at, item.getBlock().defaultBlockState());
        if (!who.hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
