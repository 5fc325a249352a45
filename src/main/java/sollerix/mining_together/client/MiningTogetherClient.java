/*
 * Client entry point whose initialization hook is empty, so no client-side setup runs.
 */
package sollerix.mining_together.client;

import net.fabricmc.api.ClientModInitializer;

public final class MiningTogetherClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
