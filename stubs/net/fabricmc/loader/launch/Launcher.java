package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader, and the start of the stand-in server: boots the real Mixin, loads
 * the stand-ins and the mod through a class loader that passes every class through Mixin, calls
 * the mod's entrypoints from fabric.mod.json and runs the console. "--client" starts the client
 * side: the client mixins, the stand-in Minecraft client and the client entrypoints.
 */
public final class Launcher {
	private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
	static String side;
	static ClassLoader gameLoader;

	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		boolean client = List.of(args).contains("--client");
		side = client ? "CLIENT" : "SERVER";
		JsonObject mod;
		try (Reader reader = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
			mod = JsonParser.parseReader(reader).getAsJsonObject();
		}

		MixinBootstrap.init();
		for (JsonElement config : mod.getAsJsonArray("mixins")) {
			Mixins.addConfiguration(config.getAsString());
		}
		// Fabric Loader moves Mixin to its default phase once the game is about to load.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		gameLoader = new GameClassLoader(MixinServiceLauncher.transformerFactory.createTransformer());

		JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
		callEntrypoints(entrypoints, "main", "onInitialize");
		if (client) {
			gameLoader.loadClass("net.minecraft.client.Minecraft").getConstructor().newInstance();
			callEntrypoints(entrypoints, "client", "onInitializeClient");
		}
		Class<?> server = gameLoader.loadClass("net.minecraft.server.dedicated.DedicatedServer");
		server.getMethod("run").invoke(server.getConstructor().newInstance());
	}

	private static void callEntrypoints(JsonObject entrypoints, String key, String method) throws Exception {
		for (JsonElement entrypoint : entrypoints.getAsJsonArray(key)) {
			LOGGER.info("Calling {} entrypoint {}", key, entrypoint.getAsString());
			Class<?> type = gameLoader.loadClass(entrypoint.getAsString());
			type.getMethod(method).invoke(type.getConstructor().newInstance());
		}
	}

	/**
	 * Defines the stand-ins, the mod and the console itself, so that they see one copy of each
	 * class; Mixin, the libraries and this launcher stay with the parent.
	 */
	private static final class GameClassLoader extends ClassLoader {
		private final IMixinTransformer transformer;

		GameClassLoader(IMixinTransformer transformer) {
			super(Launcher.class.getClassLoader());
			this.transformer = transformer;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!(name.startsWith("net.minecraft.") || name.startsWith("net.fabricmc.") || name.startsWith("sollerix."))
					|| name.startsWith(Launcher.class.getPackageName())) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) {
					return loaded;
				}
				byte[] bytes;
				try {
					bytes = MixinServiceLauncher.readClass(name);
				} catch (IOException exception) {
					throw new ClassNotFoundException(name, exception);
				}
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				bytes = transformer.transformClassBytes(name, name, bytes);
				return defineClass(name, bytes, 0, bytes.length);
			}
		}
	}
}
