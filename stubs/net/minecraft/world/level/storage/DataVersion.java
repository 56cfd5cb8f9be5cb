// Stand-in for Minecraft's DataVersion: the numeric world-data version and its series.
package net.minecraft.world.level.storage;

public record DataVersion(int version, String series) {}
