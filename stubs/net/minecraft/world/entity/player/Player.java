// Stand-in for Minecraft's Player: profile, inventory and menus, attachments, messages, game mode, drop and save/load.
package net.minecraft.world.entity.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Keeps a player's profile, inventory, open menu, attachments and game mode, picks up nearby item
 * entities each server tick, and saves and loads a reduced set of these fields; other players
 * reach it through the inventory and menus it creates in its constructor. Unlike Minecraft's
 * Player, it has no health, food, experience or abilities. Messages are collected in lists rather
 * than shown or sent.
 */
public abstract class Player extends LivingEntity implements AttachmentTarget {
    public static final String ATTACHMENTS_KEY = "fabric:attachments";
    private final NameAndId profile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    public final List<Component> systemMessages = new ArrayList<>();
    public final List<Component> overlayMessages = new ArrayList<>();
    private GameType gameType = GameType.SURVIVAL;

    protected Player(Level level, NameAndId profile) {
        super(level, 0.6f, 1.8f);
        this.profile = profile;
        this.uuid = profile.id();
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() { return inventory; }
    public NameAndId nameAndId() { return profile; }
    public String getPlainTextName() { return profile.name(); }
    public RegistryAccess registryAccess() { return level().registryAccess(); }
    public ProblemReporter.PathElement problemPath() { return () -> "player " + profile.name(); }

    @SuppressWarnings("unchecked")
    @Override public <A> @Nullable A getAttached(AttachmentType<A> type) { return (A) attachments.get(type); }

    @SuppressWarnings("unchecked")
    @Override public <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    /** Copies the copy-on-death attachments of {@code from} onto this player (respawn). */
    public void copyAttachmentsOnDeath(Player from) {
        from.attachments.forEach((t, v) -> { if (t.copyOnDeath()) attachments.put(t, v); });
    }

    /** Back to the inventory menu (the server and client halves also close the menu on the other side). */
    public void closeContainer() { containerMenu = inventoryMenu; }

    /**
     * Minecraft shows or sends the message; here it is only appended to a list for later
     * inspection.
     */
    public void sendSystemMessage(Component message) { systemMessages.add(message); }
    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }

    public GameType gameMode() { return gameType; }
    public boolean setGameMode(GameType mode) {
        boolean changed = mode != gameType;
        gameType = mode;
        return changed;
    }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    @Override public boolean hasInfiniteMaterials() { return isCreative(); }

    private int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(slotIndex(slot)); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(slotIndex(slot), stack); }

    /** Drops {@code stack} at the player as an item entity that cannot be picked up for 40 ticks; {@code thrown} records the thrower. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean thrown, Prediction prediction) {
        // Unlike Minecraft, which launches a thrown item along the look direction and scatters a
        // plain drop, this leaves the new item entity without any starting velocity.
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getY() + getBbHeight() * 0.75, getZ(), stack);
        e.setPickUpDelay(40);
        if (thrown) e.setThrower(this);
        level().addFreshEntity(e);
        return e;
    }

    /** Using {@code hand} on another entity: the entity decides. */
    public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 at) {
        // A spectator gets PASS without opening the target's menu, and there is no fallback to the
        // held item's use on a living entity as in Minecraft.
        if (isSpectator()) return InteractionResult.PASS;
        return target.interact(this, hand, at);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isSpectator() && !level().isClientSide())
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0)))
                item.playerTouch(this);
    }

    /** Writes position, inventory, game mode and the persistent attachments (under "fabric:attachments"). */
    public void saveWithoutId(TagValueOutput out) {
        // Minecraft stores position as a "Pos" list of three doubles, along with many more player
        // fields; these three separate keys are read back only by load here.
        out.putDouble("PosX", getX());
        out.putDouble("PosY", getY());
        out.putDouble("PosZ", getZ());
        out.put("Inventory", inventory.save());
        out.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        out.putInt("playerGameType", gameType.getId());
        if (attachments.keySet().stream().anyMatch(t -> t.persistenceCodec() != null)) {
            TagValueOutput child = out.child(ATTACHMENTS_KEY);
            attachments.forEach((t, v) -> storeAttachment(child, t, v));
        }
    }

    @SuppressWarnings("unchecked")
    private static <A> void storeAttachment(TagValueOutput out, AttachmentType<A> type, Object value) {
        Codec<A> codec = type.persistenceCodec();
        if (codec != null) out.store(type.identifier().toString(), codec, (A) value);
    }

    /** Reads back what saveWithoutId wrote. */
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX").orElse(getX()), tag.getDouble("PosY").orElse(getY()), tag.getDouble("PosZ").orElse(getZ()));
        tag.getList("Inventory").ifPresent(inventory::load);
        tag.getInt("SelectedItemSlot").ifPresent(inventory::setSelectedSlot);
        tag.getInt("playerGameType").ifPresent(id -> gameType = GameType.byId(id));
        DynamicOps<Tag> ops = registryAccess().createSerializationContext(NbtOps.INSTANCE);
        tag.getCompound(ATTACHMENTS_KEY).ifPresent(c -> {
            for (String key : c.keySet()) {
                Identifier id = Identifier.tryParse(key);
                AttachmentType<?> type = id == null ? null : AttachmentRegistry.get(id);
                if (type != null) loadAttachment(type, ops, c.get(key));
            }
        });
    }

    private <A> void loadAttachment(AttachmentType<A> type, DynamicOps<Tag> ops, @Nullable Tag value) {
        Codec<A> codec = type.persistenceCodec();
        if (codec != null && value != null) codec.parse(ops, value).result().ifPresent(v -> setAttached(type, v));
    }
}
