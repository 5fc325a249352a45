/*
 * Declares a mixin on the Minecraft client class that adds no fields, methods or injections.
 */
package sollerix.mining_together.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public abstract class ClientMiningMixin {
}
