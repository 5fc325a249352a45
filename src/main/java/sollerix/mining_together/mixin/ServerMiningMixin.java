package sollerix.mining_together.mixin;

import sollerix.mining_together.BlockProgress;
import sollerix.mining_together.MiningManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into ServerPlayerGameMode to hook mining events.
 * 
 * Key hooks:
 * - incrementDestroyProgress: records progress and may raise the returned value
 * - destroyBlock: may cancel the vanilla block break
 * - handleBlockBreakAction: starts or stops tracking when a player starts, stops or aborts mining
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class ServerMiningMixin {
    /**
     * Shadowed from ServerPlayerGameMode; the level this player's mining happens in, passed to
     * every MiningManager call.
     */
    @Shadow private ServerLevel level;
    @Shadow private ServerPlayer player;

    /**
     * Hook into the mining progress increment.
     * If shared progress is available, return the larger of it and this player's progress.
     */
    @Inject(method = "incrementDestroyProgress", at = @At("RETURN"), cancellable = true)
    private void miningTogether$incrementDestroyProgress(BlockState state, BlockPos pos, int startTick, CallbackInfoReturnable<Float> cir) {
        // Runs at RETURN so the vanilla progress is already computed and can be recorded before
        // any change to it.
        BlockProgress progress = MiningManager.recordMiningProgress(level, player, pos, cir.getReturnValue());
        // A null result means no shared progress applies, and the vanilla value is returned
        // unchanged.
        if (progress != null) {
            // Taking the maximum means shared progress can only raise this player's progress,
            // never lower it.
            float boostedProgress = Math.max(cir.getReturnValue(), progress.getProgress());
            cir.setReturnValue(boostedProgress);
        }
    }

    /**
     * Hook into block destruction - cancel the vanilla break when the manager says so.
     */
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void miningTogether$destroyBlock(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Runs at HEAD so that returning false skips the vanilla break entirely.
        if (MiningManager.shouldBlockVanillaBreak(level, pos)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Hook into block break actions - start or stop tracking mining.
     */
    @Inject(method = "handleBlockBreakAction", at = @At("HEAD"))
    private void miningTogether$handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, 
            Direction direction, int worldHeight, int sequence, CallbackInfo ci) {
        // Runs at HEAD, so tracking starts or stops before vanilla handles the action.
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            MiningManager.startMining(level, player, pos);
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK 
                || action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            // Stop and abort are treated alike; other actions are ignored.
            MiningManager.stopMining(level, player, pos);
        }
    }
}
