/*
 * Immutable snapshot of one authme table row; an account counts as premium exactly when it carries
 * a premium UUID.
 */
package fr.xephi.authme.fabric.data;

import java.util.UUID;

public record Account(
    String username,
    String realName,
    String passwordHash,
    String lastIp,
    long lastLogin,
    String registrationIp,
    long registrationDate,
    String email,
    boolean hasSession,
    String totpSecret,
    UUID premiumUuid
) {
    public boolean isPremium() {
        return premiumUuid != null;
    }
}
