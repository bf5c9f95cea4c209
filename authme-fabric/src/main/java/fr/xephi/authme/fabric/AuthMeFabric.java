/*
 * Bootstraps the mod and holds the objects the rest of the code shares. onInitialize loads the
 * JSON config, opens the account database, builds the premium guard, Mojang profile service and
 * AuthManager, then wires the commands and the server lifecycle, tick, connection and chat events
 * to that manager. Other classes reach these objects through the static get() accessor, which only
 * works once onInitialize has run. reloadConfig swaps in a fresh config and hands it to the
 * manager and the premium guard.
 */
package fr.xephi.authme.fabric;

import fr.xephi.authme.fabric.command.AuthCommands;
import fr.xephi.authme.fabric.config.AuthConfig;
import fr.xephi.authme.fabric.data.AuthDatabase;
import fr.xephi.authme.fabric.premium.MojangProfileService;
import fr.xephi.authme.fabric.premium.PremiumGuard;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthMeFabric implements ModInitializer {
    public static final String MOD_ID = "authme_fabric";
    public static final Logger LOGGER = LoggerFactory.getLogger("AuthMe Fabric");

    /**
     * Set at the start of onInitialize; until then get() throws rather than returning null.
     */
    private static AuthMeFabric instance;

    /**
     * All mod files live in an authme-fabric folder under the loader's config directory.
     */
    private final Path dataDirectory = FabricLoader.getInstance().getConfigDir().resolve("authme-fabric");
    private final Path configPath = dataDirectory.resolve("config.json");

    private AuthConfig config;
    private AuthDatabase database;
    private PremiumGuard premiumGuard;
    private MojangProfileService mojangProfileService;
    private AuthManager authManager;

    @Override
    public void onInitialize() {
        instance = this;

        // A config that fails to load or a database that fails to open aborts startup with an
        // unchecked exception, so the mod never runs without storage.
        try {
            config = AuthConfig.load(configPath);
            database = new AuthDatabase(dataDirectory.resolve("authme.db"));
            database.open();
        } catch (Exception exception) {
            throw new IllegalStateException("AuthMe Fabric cannot start safely", exception);
        }

        // Built after the database because both the guard and AuthManager take it; AuthManager
        // also needs the guard and the config.
        premiumGuard = new PremiumGuard(database);
        mojangProfileService = new MojangProfileService();
        authManager = new AuthManager(database, premiumGuard, config);

        AuthCommands.register();

        ServerLifecycleEvents.SERVER_STARTING.register(authManager::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> database.close());
        ServerTickEvents.END_SERVER_TICK.register(authManager::tick);

        // The connection's field_14140 is passed to AuthManager on join and on disconnect.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                authManager.onJoin(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                authManager.onDisconnect(handler.field_14140));

        // Returning false blocks the message, so chat goes through only when chatRestricted
        // reports false for the sender.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, parameters) ->
                !authManager.chatRestricted(sender));

        LOGGER.info("AuthMe Fabric 6.1.0 port initialized with secure premium-name verification");
    }

    /**
     * If loading throws, the assignment is skipped and the old config stays live in both this
     * class and AuthManager.
     */
    public synchronized void reloadConfig() throws IOException {
        config = AuthConfig.load(configPath);
        authManager.setConfig(config);
        premiumGuard.reload();
    }

    public static AuthMeFabric get() {
        if (instance == null) {
            throw new IllegalStateException("AuthMe Fabric has not initialized");
        }
        return instance;
    }

    public AuthConfig config() {
        return config;
    }

    public AuthDatabase database() {
        return database;
    }

    public PremiumGuard premiumGuard() {
        return premiumGuard;
    }

    public MojangProfileService mojangProfileService() {
        return mojangProfileService;
    }

    public AuthManager authManager() {
        return authManager;
    }
}
