/*
 * Defines the constant identifier, display name and version string that the Velocity proxy plugin
 * shares, plus a protected constructor that takes the proxy server, logger and data folder.
 */
package fr.xephi.authme.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * AuthMe for Velocity component
 */
abstract class AbstractAuthMeVelocityPlugin {

    static final String PLUGIN_ID = "authmevelocity";
    static final String PLUGIN_NAME = "AuthMe Velocity";
    static final String PLUGIN_VERSION = "6.0.1-b2770";

    protected AbstractAuthMeVelocityPlugin(ProxyServer proxy,
                                           Logger logger,
                                           Path dataFolder) {
    }

}
