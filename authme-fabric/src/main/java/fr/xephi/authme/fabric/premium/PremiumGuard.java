/*
 * Tracks which usernames must use the online handshake and checks the profile that handshake
 * yields. Names are lower-cased before every map lookup. shouldForceOnlineHandshake records a
 * ForcedLogin per connection. verifyForcedLogin consumes that record, completes any pending
 * enrollment through the database, and leaves a preauthenticated entry that takePreauthenticated
 * can claim once within sixty seconds. premiumAccounts mirrors the database; reload refreshes it,
 * and setPremium and setFreemium keep it in step.
 */
package fr.xephi.authme.fabric.premium;

import com.mojang.authlib.GameProfile;

import fr.xephi.authme.fabric.AuthMeFabric;
import fr.xephi.authme.fabric.data.AuthDatabase;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2535;
import net.minecraft.server.MinecraftServer;

public final class PremiumGuard {
    /**
     * An entry created at time t can still be claimed at t + 60,000 ms, but not at t + 60,001.
     */
    private static final long PREAUTH_TTL_MILLIS = 60_000L;

    private final AuthDatabase database;
    /**
     * Maps a lower-cased name to its enrolled UUID.
     */
    private final Map<String, UUID> premiumAccounts = new ConcurrentHashMap<>();
    /**
     * Holds each pending enrollment with an absolute expiry in epoch milliseconds.
     */
    private final Map<String, PendingEnrollment> pendingEnrollments = new ConcurrentHashMap<>();
    /**
     * Keyed by connection object; entries leave through verifyForcedLogin or cleanup.
     */
    private final Map<class_2535, ForcedLogin> forcedConnections = new ConcurrentHashMap<>();
    private final Map<String, Preauthenticated> preauthenticated = new ConcurrentHashMap<>();

    public PremiumGuard(AuthDatabase database) {
        this.database = database;
    }

    /**
     * Replaces the cache wholesale, so names no longer in the database disappear from it too.
     */
    public void reload() {
        premiumAccounts.clear();
        premiumAccounts.putAll(database.loadPremiumAccounts());
    }

    public boolean shouldForceOnlineHandshake(MinecraftServer server, class_2535 connection, String username) {
        // Online-mode servers force every handshake but record nothing, so verifyForcedLogin later
        // returns NOT_FORCED.
        if (server.method_3828()) {
            return true;
        }
        if (!AuthMeFabric.get().config().premium.enabled || username == null) {
            return false;
        }
        String name = normalize(username);
        PendingEnrollment pending = pendingEnrollments.get(name);
        // Expired enrollments are purged here on read. remove(name, pending) deletes only the
        // entry just read, so a newer beginEnrollment for the same name survives.
        if (pending != null && pending.expiresAt() < System.currentTimeMillis()) {
            pendingEnrollments.remove(name, pending);
            pending = null;
        }
        UUID expectedUuid = premiumAccounts.get(name);
        // A name that is neither enrolled nor pending keeps the server's normal handshake.
        if (expectedUuid == null && pending == null) {
            return false;
        }
        // expectedUuid is null when only an enrollment is pending; the flag records that case. A
        // second call for the same connection overwrites the record.
        forcedConnections.put(connection, new ForcedLogin(name, expectedUuid, pending != null));
        return true;
    }

    public VerificationResult verifyForcedLogin(class_2535 connection, GameProfile verifiedProfile) {
        // Removing the record makes each ForcedLogin single-use.
        ForcedLogin forced = forcedConnections.remove(connection);
        if (forced == null) {
            return VerificationResult.NOT_FORCED;
        }
        UUID verifiedUuid = verifiedProfile.id();
        // A record for "steve" accepts a profile named "Steve", but rejects "Alex" or a profile
        // with no id.
        if (verifiedUuid == null || !forced.name().equals(normalize(verifiedProfile.name()))) {
            return VerificationResult.REJECTED;
        }
        // This applies only to names already enrolled; a purely pending name accepts any verified
        // UUID.
        if (forced.expectedUuid() != null && !forced.expectedUuid().equals(verifiedUuid)) {
            AuthMeFabric.LOGGER.warn(
                    "Rejected premium login for {}: verified UUID {} does not match enrolled UUID {}",
                    verifiedProfile.name(),
                    verifiedUuid,
                    forced.expectedUuid()
            );
            return VerificationResult.REJECTED;
        }
        if (forced.pendingEnrollment()) {
            // The enrollment is consumed here; it may have expired or been cancelled since the
            // handshake was forced.
            PendingEnrollment pending = pendingEnrollments.remove(forced.name());
            if (pending == null || pending.expiresAt() < System.currentTimeMillis()) {
                return VerificationResult.REJECTED;
            }
            // The database is written before the cache. A failed write rejects the login and
            // leaves premiumAccounts unchanged, though the enrollment is already gone.
            if (!database.setPremiumUuid(forced.name(), verifiedUuid)) {
                return VerificationResult.REJECTED;
            }
            premiumAccounts.put(forced.name(), verifiedUuid);
        }
        // This replaces any earlier unclaimed entry for the name.
        preauthenticated.put(forced.name(), new Preauthenticated(verifiedUuid, System.currentTimeMillis()));
        return VerificationResult.ACCEPTED;
    }

    public void beginEnrollment(String username, int timeoutSeconds) {
        String name = normalize(username);
        // With timeoutSeconds 30 at time t, the expiry is t + 30,000; the long literal keeps the
        // product out of int overflow.
        pendingEnrollments.put(name, new PendingEnrollment(System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public void cancelEnrollment(String username) {
        pendingEnrollments.remove(normalize(username));
    }

    public boolean setPremium(String username, UUID uuid) {
        // The database is written first; on failure neither map changes.
        if (!database.setPremiumUuid(username, uuid)) {
            return false;
        }
        premiumAccounts.put(normalize(username), uuid);
        // A direct assignment also drops any pending enrollment for the name.
        pendingEnrollments.remove(normalize(username));
        return true;
    }

    public boolean setFreemium(String username) {
        // A null UUID clears the stored premium status.
        if (!database.setPremiumUuid(username, null)) {
            return false;
        }
        premiumAccounts.remove(normalize(username));
        pendingEnrollments.remove(normalize(username));
        return true;
    }

    public Optional<UUID> premiumUuid(String username) {
        return Optional.ofNullable(premiumAccounts.get(normalize(username)));
    }

    public Optional<UUID> takePreauthenticated(String username) {
        Preauthenticated result = preauthenticated.remove(normalize(username));
        // The entry is removed even when stale, so an expired entry can never be claimed later.
        if (result == null || System.currentTimeMillis() - result.createdAt() > PREAUTH_TTL_MILLIS) {
            return Optional.empty();
        }
        return Optional.of(result.uuid());
    }

    public void cleanup(class_2535 connection) {
        forcedConnections.remove(connection);
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale.
     */
    private static String normalize(String username) {
        return username.toLowerCase(Locale.ROOT);
    }

    private record PendingEnrollment(long expiresAt) {
    }

    private record ForcedLogin(String name, UUID expectedUuid, boolean pendingEnrollment) {
    }

    private record Preauthenticated(UUID uuid, long createdAt) {
    }

    /**
     * NOT_FORCED means no record was held for the connection, REJECTED leads the login hook to
     * disconnect, and ACCEPTED means every check passed.
     */
    public enum VerificationResult {
        NOT_FORCED,
        ACCEPTED,
        REJECTED
    }
}
