// Stand-in for Minecraft's PoiManager: positions of point-of-interest blocks in a level.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiManager {
    public enum Occupancy { HAS_SPACE, IS_OCCUPIED, ANY }

    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();

    /** Records (or forgets) {@code pos} after its block became {@code state}. */
    public void update(BlockPos pos, BlockState state) {
        records.remove(pos);
        Registry<PoiType> types = BuiltInRegistries.POINT_OF_INTEREST_TYPE;
        types.stream().filter(t -> t.is(state)).findFirst().ifPresent(t -> records.put(pos, types.wrapAsHolder(t)));
    }

    /** The closest recorded position within the cube of {@code radius} around {@code pos} whose type matches. */
    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos pos, int radius, Occupancy occupancy) {
        // No tickets are ever taken here: every point has space and none is occupied.
        if (occupancy == Occupancy.IS_OCCUPIED) return Optional.empty();
        // HAS_SPACE only needs maxTickets above zero in this stub; Minecraft counts the free
        // tickets left on each point.
        return records.entrySet().stream()
                .filter(e -> Math.abs(e.getKey().getX() - pos.getX()) <= radius
                        && Math.abs(e.getKey().getY() - pos.getY()) <= radius
                        && Math.abs(e.getKey().getZ() - pos.getZ()) <= radius)
                .filter(e -> type.test(e.getValue()))
                .filter(e -> occupancy == Occupancy.ANY || e.getValue().value().maxTickets() > 0)
                .map(Map.Entry::getKey)
                .min(Comparator.comparingDouble(p -> p.distSqr(pos)));
    }
}
