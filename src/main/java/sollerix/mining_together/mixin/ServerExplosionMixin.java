package sollerix.mining_together.mixin;

import java.util.List;

import sollerix.mining_together.MiningManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into ServerExplosion so that explosions crack the blocks around them that they do not
 * destroy.
 */
@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {
	/**
	 * These names and types must match ServerExplosion's own private fields, or Mixin cannot apply
	 * the shadows.
	 */
	@Shadow @Final private ServerLevel level;
	@Shadow @Final private Vec3 center;
	@Shadow @Final private float radius;

	/**
	 * Runs at TAIL, once the explosion has destroyed its blocks, so those are skipped.
	 */
	@Inject(method = "interactWithBlocks", at = @At("TAIL"))
	private void miningTogether$interactWithBlocks(List<BlockPos> blocks, CallbackInfo ci) {
		// blocks lists what this explosion destroyed, so damageExplosion leaves those positions
		// without cracks.
		MiningManager.damageExplosion(level, center.x, center.y, center.z, radius, blocks);
	}
}
