package net.minecraft.client;

/**
 * Stand-in for Minecraft's client: empty, only the target of the client mixin.
 */
public class Minecraft {
}
