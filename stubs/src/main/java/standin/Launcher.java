// Stand-in for Fabric Loader's launch, part of the stand-in host: finds fabric.mod.json on the
// classpath, registers its mixin configs with the real Mixin library, loads the game, Fabric and
// the mod through one class loader that passes each class through Mixin's transformer, then starts
// the console server with the "main" entrypoints.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final String[] GAME_PACKAGES = {
        "net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.loader.api.", "net.fabricmc.fabric.", "standin.server."
    };

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        ClassLoader parent = Launcher.class.getClassLoader();
        List<String> entrypoints = new ArrayList<>();
        List<String> modPackages = new ArrayList<>();
        MixinBootstrap.init();
        for (Enumeration<URL> mods = parent.getResources("fabric.mod.json"); mods.hasMoreElements(); ) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Each entry under mixins and entrypoints.main must be a plain string, and both keys
            // must be present. Fabric Loader also accepts object entries and files that leave
            // these keys out; here either case throws.
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                entrypoints.add(entrypoint.getAsString());
                modPackages.add(entrypoint.getAsString().substring(0, entrypoint.getAsString().lastIndexOf('.') + 1));
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader game = new GameClassLoader(parent, modPackages);
        MixinService.gameLoader = game;
        Thread.currentThread().setContextClassLoader(game);
        game.loadClass("standin.server.Console").getMethod("main", List.class).invoke(null, entrypoints);
    }

    static byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }

    /** Defines the game's, Fabric's and the mods' classes itself, each through Mixin's transformer. */
    private static final class GameClassLoader extends ClassLoader {
        private final List<String> modPackages;

        GameClassLoader(ClassLoader parent, List<String> modPackages) {
            super(parent);
            this.modPackages = modPackages;
        }

        /**
         * Whether a class goes through Mixin depends only on its name prefix, and each mod counts
         * only as the packages of its entrypoints (com.example.Mod gives com.example.). Fabric's
         * Knot loader decides by the jar a class comes from, so a mixin target outside these
         * prefixes is never patched here.
         */
        private boolean isGame(String name) {
            for (String prefix : GAME_PACKAGES) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
            return modPackages.stream().anyMatch(name::startsWith);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!isGame(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes = MixinService.transformer.transformClassBytes(name, name, classBytes(name));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
