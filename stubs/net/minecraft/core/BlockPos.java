package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's block position: only what the mod and the stand-in server use. Packed
 * as 26 bits of X, 26 bits of Z and 12 bits of Y.
 */
public final class BlockPos {
	private final int x;
	private final int y;
	private final int z;

	public BlockPos(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static BlockPos of(long packed) {
		return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	/**
	 * Every position in the box between the two corners, both included.
	 */
	public static Iterable<BlockPos> betweenClosed(BlockPos from, BlockPos to) {
		// Each position here is a new object. Minecraft's betweenClosed reuses one mutable
		// position, so callers keep entries through immutable().
		List<BlockPos> positions = new ArrayList<>();
		for (int x = Math.min(from.x, to.x); x <= Math.max(from.x, to.x); x++) {
			for (int y = Math.min(from.y, to.y); y <= Math.max(from.y, to.y); y++) {
				for (int z = Math.min(from.z, to.z); z <= Math.max(from.z, to.z); z++) {
					positions.add(new BlockPos(x, y, z));
				}
			}
		}
		return positions;
	}

	public long asLong() {
		return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(x + dx, y + dy, z + dz);
	}

	public BlockPos immutable() {
		return this;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BlockPos pos && pos.asLong() == asLong();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(asLong());
	}

	/**
	 * As the stand-in server prints it: "X Y Z".
	 */
	@Override
	public String toString() {
		return x + " " + y + " " + z;
	}
}
