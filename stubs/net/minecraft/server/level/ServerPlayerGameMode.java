package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's per-player block breaking, plain: a block of hardness H takes 30 * H
 * ticks, hardness 0 breaks at once and an unbreakable block never.
 */
public class ServerPlayerGameMode {
	private ServerLevel level;
	private ServerPlayer player;
	private BlockPos destroyPos;
	private int destroyProgressStart;

	public ServerPlayerGameMode(ServerPlayer player, ServerLevel level) {
		this.player = player;
		this.level = level;
	}

	/**
	 * Advances the block being destroyed and prints the progress as returned: "NAME X Y Z PROGRESS".
	 */
	public void tick() {
		if (destroyPos == null || level.isEmptyBlock(destroyPos)) {
			destroyPos = null;
			return;
		}
		BlockPos pos = destroyPos;
		float progress = incrementDestroyProgress(level.getBlockState(pos), pos, destroyProgressStart);
		System.out.println(player.getName() + " " + pos + " " + progress);
		if (progress >= 1f && destroyBlock(pos)) {
			destroyPos = null;
		}
	}

	/**
	 * START begins destroying the block, ABORT ends it and STOP ends it with the block done.
	 */
	public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction direction, int worldHeight, int sequence) {
		// Direction, worldHeight and sequence are ignored, as are Minecraft's reach checks.
		destroyPos = action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK ? pos : null;
		destroyProgressStart = (int) level.getGameTime();
		if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
			destroyBlock(pos);
		}
	}

	public boolean destroyBlock(BlockPos pos) {
		return level.destroyBlock(pos, false);
	}

	private float incrementDestroyProgress(BlockState state, BlockPos pos, int startTick) {
		float hardness = state.getDestroySpeed(level, pos);
		// Ignores the player's tool and effects, which Minecraft's speed includes.
		float progressPerTick = hardness < 0f ? 0f : hardness == 0f ? 1f : 1f / hardness / 30f;
		return progressPerTick * ((int) level.getGameTime() - startTick + 1);
	}
}
