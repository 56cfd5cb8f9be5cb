// Stand-in for Minecraft's PoiType: the blocks that make a point of interest.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Matches every state of a listed block, where Minecraft's PoiType lists individual block states.
 */
public final class PoiType {
    private final Set<Block> blocks;
    private final int maxTickets, validRange;

    public PoiType(Set<Block> blocks, int maxTickets, int validRange) {
        this.blocks = Set.copyOf(blocks);
        this.maxTickets = maxTickets;
        this.validRange = validRange;
    }

    public boolean is(BlockState state) { return blocks.contains(state.getBlock()); }
    public int maxTickets() { return maxTickets; }
    public int validRange() { return validRange; }
}
