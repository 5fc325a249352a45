package net.minecraft.resources;

/**
 * Stand-in for Minecraft's registry key, such as a level's dimension "minecraft:overworld".
 */
public record ResourceKey<T>(String identifier) {
}
