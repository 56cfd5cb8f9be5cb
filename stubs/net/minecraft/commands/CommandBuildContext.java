// Stand-in for Minecraft's CommandBuildContext: the registry context given to command registration (nothing Nortefen reads).
package net.minecraft.commands;

public interface CommandBuildContext {
}
