// Stand-in for Minecraft's ItemStackTemplate: item, count and component patch, saved through any DynamicOps.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
    /** {"id": "ns:path", "count": n (left out when 1), "components": {...} (left out when empty)}. */
    public static final Codec<ItemStackTemplate> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStackTemplate t) {
            Map<String, T> m = new LinkedHashMap<>();
            m.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(t.item.value()))));
            if (t.count != 1) m.put("count", ops.createNumeric(t.count));
            if (!t.components.isEmpty()) {
                DataResult<T> c = DataComponentPatch.CODEC.encodeStart(ops, t.components);
                if (c.error().isPresent()) return c;
                m.put("components", c.result().orElseThrow());
            }
            return DataResult.success(ops.createMap(m));
        }

        @Override public <T> DataResult<ItemStackTemplate> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(m -> {
                if (!m.containsKey("id")) return DataResult.error(() -> "No item id");
                return ops.getStringValue(m.get("id")).flatMap(Identifier::read).flatMap(id -> {
                    Item item = BuiltInRegistries.ITEM.getValue(id);
                    if (item == null) return DataResult.error(() -> "Unknown item: " + id);
                    DataResult<Integer> count = m.containsKey("count")
                            ? ops.getNumberValue(m.get("count")).map(Number::intValue) : DataResult.success(1);
                    DataResult<DataComponentPatch> patch = m.containsKey("components")
                            ? DataComponentPatch.CODEC.parse(ops, m.get("components")) : DataResult.success(DataComponentPatch.EMPTY);
                    return count.flatMap(n -> patch.map(p -> new ItemStackTemplate(item.builtInRegistryHolder(), n, p)));
                });
            });
        }
    };
}
