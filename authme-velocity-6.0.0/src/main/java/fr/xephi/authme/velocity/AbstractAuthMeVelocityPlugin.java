package fr.xephi.authme.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Definition for the AuthMeVelocity plugin.
 */
abstract class AbstractAuthMeVelocityPlugin {

    /**
     * Id of the plugin in Velocity environments.
     */
    static final String PLUGIN_ID = "authmevelocity";
    /**
     * Name of the plugin in Velocity environments.
     */
    static final String PLUGIN_NAME = "AuthMe Velocity";
    /**
     * Version of the plugin in Velocity environments.
     */
    static final String PLUGIN_VERSION = "6.0.0-b2734";

    /**
     * Subclasses call this with the proxy server, logger and data directory; this class keeps none
     * of them, so subclasses must hold their own references.
     */
    protected AbstractAuthMeVelocityPlugin(final ProxyServer server,
                                           final Logger logger,
                                           final Path dataDirectory) {
        // no-op
    }
}
