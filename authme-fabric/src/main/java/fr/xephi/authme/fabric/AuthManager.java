/*
 * Tracks each connected player's login state in memory and holds them in a restricted state until
 * they register, log in, pass a TOTP code, restore a recent session or join with a matching
 * premium identity. onJoin creates one LoginSession per UUID and may move the player to a random
 * limbo spot. tick runs every 20 server ticks to apply timeouts, repeat prompts and snap movement
 * back. The command methods move the session's Stage forward and end in completeAuthentication,
 * which restores the position and records the login in AuthDatabase. Concurrent maps and volatile
 * fields allow reads from other threads, while teleports, inventory resyncs and restricted
 * messages are queued onto the server thread with execute.
 */
package fr.xephi.authme.fabric;

import fr.xephi.authme.fabric.config.AuthConfig;
import fr.xephi.authme.fabric.data.Account;
import fr.xephi.authme.fabric.data.AuthDatabase;
import fr.xephi.authme.fabric.premium.PremiumGuard;
import fr.xephi.authme.fabric.security.PasswordHasher;
import fr.xephi.authme.fabric.security.TotpService;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5903;
import net.minecraft.class_5904;
import net.minecraft.class_5905;
import net.minecraft.server.MinecraftServer;

/** Coordinates authentication state, limbo, security and data operations. */
public final class AuthManager {
    /**
     * Persistent account store. Methods call find again each time instead of caching an Account,
     * so every decision uses the latest stored state.
     */
    private final AuthDatabase database;
    /**
     * Premium name registry. setPremium and setFreemium change an account's premium state, and
     * takePreauthenticated supplies the UUID used when the server's method_3828 check is false.
     */
    private final PremiumGuard premiumGuard;
    /**
     * Holds at most one LoginSession per connected UUID. A missing entry means the player is
     * untracked, and every restriction query then returns false.
     */
    private final Map<UUID, LoginSession> sessions = new ConcurrentHashMap<>();
    /**
     * Secrets created by beginTotpSetup that wait for a matching code in confirmTotpSetup. An
     * entry is dropped on confirmation or disconnect, and a new setup call replaces it.
     */
    private final Map<UUID, String> pendingTotpSetup = new ConcurrentHashMap<>();
    /**
     * Maps an IP string to a ban expiry in epoch milliseconds. failedLogin adds entries, and
     * onJoin removes one lazily once it has expired.
     */
    private final Map<String, Long> temporarilyBannedIps = new ConcurrentHashMap<>();
    /**
     * volatile so that setConfig can replace the whole config from another thread; later reads see
     * the new object.
     */
    private volatile AuthConfig config;
    /**
     * Stays null until start runs. Methods that queue work or check method_3828 treat null as
     * having no server.
     */
    private volatile MinecraftServer server;

    /**
     * Only stores its collaborators. start must run before the queued position restore, inventory
     * resync and restricted messages can do anything.
     */
    public AuthManager(AuthDatabase database, PremiumGuard premiumGuard, AuthConfig config) {
        this.database = database;
        this.premiumGuard = premiumGuard;
        this.config = config;
    }

    /**
     * The server reference set here is used later by execute and the method_3828 checks.
     */
    public void start(MinecraftServer server) {
        this.server = server;
        this.premiumGuard.reload();
    }

    public void setConfig(AuthConfig config) { this.config = config; }

    /**
     * Checks run in a fixed order, and each one can end the join: IP ban, name format,
     * capitalization, premium identity, session restore, unregistered kick, then limbo, title and
     * first prompt.
     */
    public void onJoin(class_3222 player) {
        String name = player.method_7334().name();
        String ip = ip(player);
        // Ban entries are keyed by the string from ip(player), so every player whose address comes
        // back as "unknown" shares one entry.
        Long ban = temporarilyBannedIps.get(ip);
        if (ban != null) {
            if (ban > System.currentTimeMillis()) {
                player.field_13987.method_52396(class_2561.method_43470("Too many failed logins. Try again later."));
                return;
            }
            // Two-argument remove deletes the entry only if it still holds this expired value, so
            // a newer ban written meanwhile for the same IP survives.
            temporarilyBannedIps.remove(ip, ban);
        }
        if (!validName(name)) {
            player.field_13987.method_52396(class_2561.method_43470("Invalid player name."));
            return;
        }
        Optional<Account> existing = database.find(name);
        // equals is case-sensitive, so a stored realName "Alice" and a joining name "alice" differ
        // and the join is refused when preventOtherCase is set.
        if (existing.isPresent() && config.restrictions.preventOtherCase && !existing.get().realName().equals(name)) {
            player.field_13987.method_52396(class_2561.method_43470("Please join using the registered capitalization: " + existing.get().realName()));
            return;
        }
        // A premium account never gets a password prompt. It is either refused or given an already
        // authenticated session, with no limbo and no blindness.
        if (existing.isPresent() && existing.get().isPremium()) {
            if (!acceptPremiumJoin(player, existing.get())) {
                player.field_13987.method_52396(class_2561.method_43470("This name is protected as a premium account. A verified Microsoft/Mojang session is required."));
                return;
            }
            sessions.put(player.method_5667(), LoginSession.authenticated(player));
            database.updateLogin(name, ip, true);
            send(player, config.messages.premiumVerified);
            return;
        }
        // The session is created and stored before any teleport, so its original position and
        // hadBlindness flag reflect the real state at join. A later completeAuthentication then
        // finds this session instead of creating one.
        LoginSession session = LoginSession.restricted(player, existing.isPresent());
        sessions.put(player.method_5667(), session);
        if (existing.isPresent() && canRestoreSession(existing.get(), ip)) {
            completeAuthentication(player, config.messages.sessionRestored);
            return;
        }
        // This kick happens after the session was stored. onDisconnect removes it again, and
        // because no account exists it makes no database call.
        if (existing.isEmpty() && config.restrictions.kickNonRegistered) {
            player.field_13987.method_52396(class_2561.method_43470("This account is not registered."));
            return;
        }
        if (config.limbo.enabled) session.enterLimbo(player, config.limbo);
        // The effect is added even when limbo is disabled. hadBlindness, captured earlier in the
        // session, decides whether it is removed later.
        if (config.limbo.applyBlindness) {
            player.method_6092(new class_1293(
                    class_1294.field_5919, -1, 0, false, false, false));
        }
        if (config.limbo.showTitleOnJoin) {
            String title = session.registered ? config.messages.titleLogin : config.messages.titleRegister;
            String subtitle = session.registered ? config.messages.subtitleLogin : config.messages.subtitleRegister;
            // The three ints 10, 80 and 20 go to class_5905 before the title and subtitle packets,
            // so they apply to the text sent right after.
            player.field_13987.method_14364(new class_5905(10, 80, 20));
            player.field_13987.method_14364(new class_5904(class_2561.method_43470(title)));
            player.field_13987.method_14364(new class_5903(class_2561.method_43470(subtitle)));
        }
        // prompt stamps lastPromptAt, so tick waits a full messageIntervalSeconds before it
        // repeats this message.
        prompt(player, session, true);
    }

    /**
     * When the method_3828 check is true, the profile id must equal the stored premium UUID.
     * Otherwise the id is taken from premiumGuard's pre-authenticated entry for the name, and that
     * entry must match the same UUID. A disabled premium config always refuses.
     */
    private boolean acceptPremiumJoin(class_3222 player, Account account) {
        if (!config.premium.enabled) return false;
        UUID expectedUuid = account.premiumUuid();
        if (server != null && server.method_3828()) {
            return expectedUuid.equals(player.method_7334().id());
        }
        return premiumGuard.takePreauthenticated(player.method_7334().name()).filter(expectedUuid::equals).isPresent();
    }

    /**
     * The session and any pending TOTP secret are removed first, so no later query treats the
     * leaving player as tracked. A limbo player is moved back to the original coordinates with
     * method_5808.
     */
    public void onDisconnect(class_3222 player) {
        LoginSession session = sessions.remove(player.method_5667());
        pendingTotpSetup.remove(player.method_5667());
        if (session == null) return;
        if (session.inLimbo) {
            player.method_5808(session.originalX, session.originalY, session.originalZ, session.originalYaw, session.originalPitch);
        }
        // The effect is removed only if the player did not have it before this code added it, and
        // only if completeAuthentication has not already removed it.
        if (config.limbo.applyBlindness && !session.hadBlindness && !session.authenticated)
            player.method_6016(class_1294.field_5919);
        // An authenticated player with createSessionOnQuit set is recorded with the
        // sessions.enabled flag so that canRestoreSession can use it on the next join. Otherwise a
        // registered player is marked logged out, with true after logout, unregister or a session
        // that never authenticated.
        if (session.authenticated && session.createSessionOnQuit
                && database.find(player.method_7334().name()).isPresent()) {
            database.updateLogin(
                    player.method_7334().name(),
                    ip(player),
                    config.sessions.enabled);
        } else if (database.find(player.method_7334().name()).isPresent()) {
            database.setLoggedOut(player.method_7334().name(), !session.createSessionOnQuit);
        }
    }

    /**
     * Runs only when method_3780 is a multiple of 20. The player list is copied first because the
     * disconnects below may change the live list.
     */
    public void tick(MinecraftServer server) {
        if (server.method_3780() % 20 != 0) return;
        long now = System.currentTimeMillis();
        for (class_3222 player : List.copyOf(server.method_3760().method_14571())) {
            LoginSession session = sessions.get(player.method_5667());
            if (session == null || session.authenticated) continue;
            if (player.method_5809()) player.method_5646();
            if (config.limbo.showActionBarIndicator) {
                String bar = session.registered ? config.messages.actionBarLogin : config.messages.actionBarRegister;
                player.method_43502(class_2561.method_43470(bar), true);
            }
            int timeout = session.registered ? config.restrictions.loginTimeoutSeconds : config.restrictions.registerTimeoutSeconds;
            // Example: loginTimeoutSeconds 30 and joinedAt t. The first pass where now - t >=
            // 30000 ms sends the timeout text, and continue skips the prompt and movement steps. A
            // timeout of 0 or less turns this off.
            if (timeout > 0 && now - session.joinedAt >= timeout * 1000L) {
                player.field_13987.method_52396(class_2561.method_43470(config.messages.timeout));
                continue;
            }
            // With messageIntervalSeconds 0, the prompt repeats on every pass, which is every 20
            // ticks.
            if (now - session.lastPromptAt >= config.registration.messageIntervalSeconds * 1000L) prompt(player, session, false);
            // 0.01 is a squared distance, so the player is snapped back once they are more than
            // 0.1 blocks from the anchor.
            if (!config.restrictions.allowMovementBeforeLogin && session.distanceSquared(player) > 0.01) {
                player.field_13987.method_14363(session.x, session.y, session.z, session.yaw, session.pitch);
            }
        }
    }

    /**
     * Every other restriction query builds on this one, so setting registration.force to false
     * lifts all of them together.
     */
    public boolean isRestricted(class_3222 player) {
        if (!config.registration.force) return false;
        LoginSession session = sessions.get(player.method_5667());
        return session != null && !session.authenticated;
    }

    public boolean movementRestricted(class_3222 player) {
        return isRestricted(player) && !config.restrictions.allowMovementBeforeLogin;
    }

    /** Sends a restricted player back to the session anchor on the server thread. */
    public void restoreRestrictedPosition(class_3222 player) {
        // A cheap pre-check on the calling thread. The session object is kept so the queued task
        // can tell whether it was replaced.
        LoginSession expected = sessions.get(player.method_5667());
        MinecraftServer currentServer = server;
        if (currentServer == null || expected == null
                || expected.authenticated || !config.registration.force
                || config.restrictions.allowMovementBeforeLogin) {
            return;
        }
        // Re-check on the server thread, the session may have changed in the meantime.
        currentServer.execute(() -> {
            // Comparing by reference means a task queued before a reconnect does nothing, because
            // the new connection has a new LoginSession object.
            LoginSession current = sessions.get(player.method_5667());
            if (current != expected || current.authenticated || !config.registration.force
                    || config.restrictions.allowMovementBeforeLogin) {
                return;
            }
            player.field_13987.method_14363(current.x, current.y, current.z, current.yaw, current.pitch);
        });
    }

    public boolean chatRestricted(class_3222 player) {
        return isRestricted(player) && !config.restrictions.allowChatBeforeLogin;
    }

    public boolean inventoryRestricted(class_3222 player) {
        return isRestricted(player) && config.restrictions.protectInventoryBeforeLogin;
    }

    /**
     * The check runs once on the caller's thread and again on the server thread, so a player who
     * authenticated in between is left alone.
     */
    public void resyncRestrictedInventory(class_3222 player) {
        MinecraftServer currentServer = server;
        if (currentServer == null || !isRestricted(player)) {
            return;
        }
        currentServer.execute(() -> {
            if (!isRestricted(player)) {
                return;
            }
            player.field_7512.method_34252();
            // field_7498 is processed separately only when it is a different object from
            // field_7512, so the same one is never processed twice.
            if (player.field_7512 != player.field_7498) {
                player.field_7498.method_34252();
            }
        });
    }

    public boolean tabCompletionRestricted(class_3222 player) {
        return isRestricted(player) && config.restrictions.denyTabCompletionBeforeLogin;
    }

    public boolean isAllowedBeforeLogin(String command) {
        // Locale.ROOT keeps lowercasing independent of the server's locale. Example: "/Login
        // secret" becomes "login secret", then "login". Only one leading slash is removed.
        String normalized = command.toLowerCase(Locale.ROOT).replaceFirst("^/", "");
        int space = normalized.indexOf(' ');
        if (space >= 0) normalized = normalized.substring(0, space);
        return config.restrictions.allowedCommands.contains(normalized);
    }

    public void sendRestrictedMessage(class_3222 player) {
        MinecraftServer currentServer = server;
        if (currentServer == null) return;
        // The restriction is checked again when the task runs, so nothing is sent if the player
        // authenticated before the server thread reached it.
        currentServer.execute(() -> {
            if (isRestricted(player)) send(player, config.messages.restricted);
        });
    }

    /**
     * A missing session is also reported as "already registered". The password format is checked
     * before the confirmation match, then the per-IP limit. Example: with maxRegistrationsPerIp 3
     * and 3 existing registrations, the request is refused. Setting the limit to 0 turns it off.
     */
    public CommandResult register(class_3222 player, String password, String repeated) {
        LoginSession session = sessions.get(player.method_5667());
        if (session == null || session.authenticated || session.registered || database.find(player.method_7334().name()).isPresent()) {
            return CommandResult.fail("This account is already registered.");
        }
        if (!config.registration.enabled) return CommandResult.fail("Registration is disabled.");
        CommandResult passwordCheck = validateNewPassword(password);
        if (!passwordCheck.success()) return passwordCheck;
        if (config.registration.requirePasswordConfirmation && !password.equals(repeated)) return CommandResult.fail("The passwords do not match.");
        String ip = ip(player);
        int maxAccounts = config.restrictions.maxRegistrationsPerIp;
        if (maxAccounts > 0 && database.registrationCountForIp(ip) >= maxAccounts) return CommandResult.fail("The registration limit for your IP address has been reached.");
        // register returns false when the name already exists, which covers a race with another
        // registration between the earlier find and this call.
        if (!database.register(player.method_7334().name(), player.method_7334().name(), password, ip)) return CommandResult.fail("Registration failed because that account already exists.");
        session.registered = true;
        // The session now counts as registered but stays unauthenticated in the PASSWORD stage, so
        // all restrictions and the timeout still apply.
        if (config.registration.forceLoginAfterRegistration) { session.stage = Stage.PASSWORD; return CommandResult.ok("Registered. Now log in with /login <password>."); }
        completeAuthentication(player, config.messages.registered);
        // silentSuccess because completeAuthentication has already sent the message.
        return CommandResult.silentSuccess();
    }

    public CommandResult login(class_3222 player, String password) {
        LoginSession session = sessions.get(player.method_5667());
        if (session == null) return CommandResult.fail("Your login state is unavailable. Please reconnect.");
        if (session.authenticated) return CommandResult.fail("You are already logged in.");
        Optional<Account> maybeAccount = database.find(player.method_7334().name());
        if (maybeAccount.isEmpty()) return CommandResult.fail("This account is not registered.");
        Account account = maybeAccount.get();
        // A wrong password counts toward the session's failedAttempts through failedLogin.
        if (!PasswordHasher.verify(password, account.passwordHash())) return failedLogin(player, session);
        // A non-blank TOTP secret stops at the TOTP stage. The password step is done, but the
        // player stays restricted until submitTotp succeeds.
        if (account.totpSecret() != null && !account.totpSecret().isBlank()) { session.stage = Stage.TOTP; return CommandResult.ok(config.messages.totpPrompt); }
        completeAuthentication(player, config.messages.loggedIn);
        return CommandResult.silentSuccess();
    }

    public CommandResult submitTotp(class_3222 player, String code) {
        LoginSession session = sessions.get(player.method_5667());
        // Accepted only in the TOTP stage, which login sets after a correct password. A wrong code
        // uses the same failedAttempts counter as a wrong password.
        if (session == null || session.authenticated || session.stage != Stage.TOTP) return CommandResult.fail("Two-factor authentication is not currently required.");
        Optional<Account> account = database.find(player.method_7334().name());
        if (account.isEmpty() || !TotpService.verify(account.get().totpSecret(), code)) return failedLogin(player, session);
        completeAuthentication(player, config.messages.loggedIn);
        return CommandResult.silentSuccess();
    }

    /**
     * Turns the live session back into a restricted PASSWORD-stage session and records the current
     * position as the new point to return to. The kick and failure counters of the existing
     * session carry on.
     */
    public CommandResult logout(class_3222 player) {
        LoginSession session = sessions.get(player.method_5667());
        if (session == null || !session.authenticated) return CommandResult.fail("You are not logged in.");
        session.authenticated = false;
        session.registered = true;
        session.stage = Stage.PASSWORD;
        // Cleared so that a disconnect before the next login goes through setLoggedOut instead of
        // saving a restorable session.
        session.createSessionOnQuit = false;
        session.originalX = player.method_23317();
        session.originalY = player.method_23318();
        session.originalZ = player.method_23321();
        session.originalYaw = player.method_36454();
        session.originalPitch = player.method_36455();
        session.originalDimension = player.method_51469().method_27983();
        session.hadBlindness = player.method_6059(class_1294.field_5919);
        if (config.limbo.enabled) {
            session.enterLimbo(player, config.limbo);
        } else {
            session.resetAnchor(player);
        }
        if (config.limbo.applyBlindness) {
            player.method_6092(new class_1293(class_1294.field_5919, -1, 0, false, false, false));
        }
        if (config.limbo.showTitleOnJoin) {
            player.field_13987.method_14364(new class_5905(10, 80, 20));
            player.field_13987.method_14364(new class_5904(class_2561.method_43470(config.messages.titleLogin)));
            player.field_13987.method_14364(new class_5903(class_2561.method_43470(config.messages.subtitleLogin)));
        }
        // true is passed here, the same value onDisconnect passes when createSessionOnQuit is
        // false.
        database.setLoggedOut(player.method_7334().name(), true);
        return CommandResult.ok("You have logged out.");
    }

    /**
     * Needs an authenticated session and the correct old password. The new password must pass the
     * same rules as registration.
     */
    public CommandResult changePassword(class_3222 player, String oldPassword, String newPassword) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        Optional<Account> account = database.find(player.method_7334().name());
        if (account.isEmpty() || !PasswordHasher.verify(oldPassword, account.get().passwordHash())) return CommandResult.fail(config.messages.wrongPassword);
        CommandResult validation = validateNewPassword(newPassword);
        if (!validation.success()) return validation;
        database.updatePassword(player.method_7334().name(), newPassword);
        return CommandResult.ok("Password changed.");
    }

    public CommandResult unregister(class_3222 player, String password) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        Optional<Account> account = database.find(player.method_7334().name());
        if (account.isEmpty() || !PasswordHasher.verify(password, account.get().passwordHash())) return CommandResult.fail(config.messages.wrongPassword);
            // Premium status is cleared before the account is deleted. The session is then put
            // into the REGISTER stage in limbo, just like a fresh unregistered join.
            premiumGuard.setFreemium(player.method_7334().name());
            database.delete(player.method_7334().name());
            // isAuthenticated has just confirmed that a session exists for this UUID, so get
            // returns non-null here.
            LoginSession session = sessions.get(player.method_5667());
            session.authenticated = false;
            session.registered = false;
            session.createSessionOnQuit = false;
            session.stage = Stage.REGISTER;
            session.originalX = player.method_23317();
            session.originalY = player.method_23318();
            session.originalZ = player.method_23321();
            session.originalYaw = player.method_36454();
            session.originalPitch = player.method_36455();
            session.originalDimension = player.method_51469().method_27983();
            session.hadBlindness = player.method_6059(class_1294.field_5919);
            if (config.limbo.enabled) {
                session.enterLimbo(player, config.limbo);
            } else {
                session.resetAnchor(player);
            }
            if (config.limbo.applyBlindness) {
                player.method_6092(new class_1293(class_1294.field_5919, -1, 0, false, false, false));
            }
            if (config.limbo.showTitleOnJoin) {
                player.field_13987.method_14364(new class_5905(10, 80, 20));
                player.field_13987.method_14364(new class_5904(class_2561.method_43470(config.messages.titleRegister)));
                player.field_13987.method_14364(new class_5903(class_2561.method_43470(config.messages.subtitleRegister)));
            }
        return CommandResult.ok("Your account has been unregistered.");
    }

    /**
     * When the method_3828 check is true, the current profile id is stored as the premium UUID
     * straight away. Otherwise premiumGuard records a pending enrollment for
     * pendingVerificationSeconds, and the player is sent the reconnect message through
     * method_52396.
     */
    public CommandResult beginPremiumEnrollment(class_3222 player) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        if (!config.premium.enabled) return CommandResult.fail("Premium verification is disabled.");
        Optional<Account> account = database.find(player.method_7334().name());
        if (account.isEmpty()) return CommandResult.fail("Your account is not registered.");
        if (account.get().isPremium()) return CommandResult.fail("Premium mode is already enabled.");
        if (server != null && server.method_3828()) {
            premiumGuard.setPremium(player.method_7334().name(), player.method_7334().id());
            return CommandResult.ok(config.messages.premiumVerified);
        }
        premiumGuard.beginEnrollment(player.method_7334().name(), config.premium.pendingVerificationSeconds);
        player.field_13987.method_52396(class_2561.method_43470("Reconnect with your paid Minecraft account to finish premium verification. Password login remains available if verification expires."));
        // silentSuccess because the text has already gone out through method_52396.
        return CommandResult.silentSuccess();
    }

    public CommandResult disablePremium(class_3222 player) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        Optional<Account> account = database.find(player.method_7334().name());
        if (account.isEmpty() || !account.get().isPremium()) return CommandResult.fail("Premium mode is not enabled.");
        // Only the premium state changes. The password hash stays, so password login works on the
        // next join.
        premiumGuard.setFreemium(player.method_7334().name());
        return CommandResult.ok("Premium mode disabled. Password login will be required next time.");
    }

    /**
     * Refuses when a non-blank secret is already stored. A new secret replaces any pending one, so
     * only the latest key shown can be confirmed.
     */
    public CommandResult beginTotpSetup(class_3222 player) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        Account account = database.find(player.method_7334().name()).orElse(null);
        if (account == null) return CommandResult.fail("Your account is not registered.");
        if (account.totpSecret() != null && !account.totpSecret().isBlank()) return CommandResult.fail("Two-factor authentication is already enabled.");
        String secret = TotpService.newSecret();
        pendingTotpSetup.put(player.method_5667(), secret);
        return CommandResult.ok("Add this key to your authenticator app: " + secret + "\nThen run /totp confirm <code>.");
    }

    public CommandResult confirmTotpSetup(class_3222 player, String code) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        String secret = pendingTotpSetup.get(player.method_5667());
        if (secret == null) return CommandResult.fail("Run /totp add first.");
        if (!TotpService.verify(secret, code)) return CommandResult.fail("Invalid two-factor code.");
        // The secret is saved before the pending entry is removed. A wrong code keeps the entry,
        // so the player can try again without a new key.
        database.setTotpSecret(player.method_7334().name(), secret);
        pendingTotpSetup.remove(player.method_5667());
        return CommandResult.ok("Two-factor authentication enabled.");
    }

    public CommandResult removeTotp(class_3222 player, String code) {
        if (!isAuthenticated(player)) return CommandResult.fail("You must be logged in.");
        Account account = database.find(player.method_7334().name()).orElse(null);
        if (account == null || account.totpSecret() == null) return CommandResult.fail("Two-factor authentication is not enabled.");
        // The code is checked against the stored secret before it is cleared, so removing 2FA
        // needs a valid current code as well as a login.
        if (!TotpService.verify(account.totpSecret(), code)) return CommandResult.fail("Invalid two-factor code.");
        database.setTotpSecret(player.method_7334().name(), null);
        return CommandResult.ok("Two-factor authentication disabled.");
    }

    public boolean isAuthenticated(class_3222 player) {
        LoginSession session = sessions.get(player.method_5667());
        return session != null && session.authenticated;
    }

    /**
     * Works for any registered name whether or not the player has a session.
     * completeAuthentication creates an authenticated session through computeIfAbsent when none
     * exists.
     */
    public boolean forceLogin(class_3222 player) {
        if (database.find(player.method_7334().name()).isEmpty()) return false;
        completeAuthentication(player, "An administrator logged you in.");
        return true;
    }

    public void adminChangePassword(String username, String password) { database.updatePassword(username, password); }
    public void adminRegister(String username, String password) { database.register(username, username, password, "127.0.0.1"); }
    /**
     * Lists the accounts sharing the named account's last IP. An unknown name gives an empty list.
     */
    public List<String> accounts(String username) { Account account = database.find(username).orElse(null); return account == null ? List.of() : database.accountsForIp(account.lastIp()); }
    public List<String> recent() { return database.recent(10); }
    public Path backup() throws Exception { return database.backup(); }

    /**
     * Example with maximumLoginTries 5: failures 1 to 4 report 4 down to 1 remaining, and the
     * fifth sets the IP ban and sends the method_52396 text. The counter lives in the session,
     * which onDisconnect removes, so only the IP ban outlasts a reconnect.
     */
    private CommandResult failedLogin(class_3222 player, LoginSession session) {
        session.failedAttempts++;
        if (session.failedAttempts >= config.security.maximumLoginTries) {
            if (config.security.temporaryBanMinutes > 0) {
                temporarilyBannedIps.put(
                        ip(player),
                        System.currentTimeMillis() + config.security.temporaryBanMinutes * 60_000L);
            }
            player.field_13987.method_52396(class_2561.method_43470("Too many failed login attempts."));
            return CommandResult.silentFailure();
        }
        // kickOnWrongPassword sends the message through method_52396 on the first wrong password,
        // before the attempt limit is reached.
        if (config.restrictions.kickOnWrongPassword) { player.field_13987.method_52396(class_2561.method_43470(config.messages.wrongPassword)); return CommandResult.silentFailure(); }
        return CommandResult.fail(config.messages.wrongPassword + " Attempts remaining: " + (config.security.maximumLoginTries - session.failedAttempts));
    }

    private void completeAuthentication(class_3222 player, String message) {
        // computeIfAbsent covers callers such as forceLogin with no tracked session. The new
        // session is already authenticated, so the effect check below skips it.
        LoginSession session = sessions.computeIfAbsent(player.method_5667(), ignored -> LoginSession.authenticated(player));
        // This must run before authenticated is set to true, because the condition reads the old
        // value.
        if (config.limbo.applyBlindness && !session.hadBlindness && !session.authenticated)
            player.method_6016(class_1294.field_5919);
        session.authenticated = true; session.registered = true; session.stage = Stage.AUTHENTICATED; session.failedAttempts = 0; session.createSessionOnQuit = true;
        if (session.inLimbo) {
            // Only a limbo session moves. The original dimension is looked up on the server, and
            // the anchor is reset to the restored spot.
            session.restoreOriginalPosition(player, server);
            if (config.limbo.showTitleOnJoin) {
                player.field_13987.method_14364(new class_5905(5, 40, 15));
                player.field_13987.method_14364(new class_5904(class_2561.method_43470(config.messages.titleSuccess)));
                player.field_13987.method_14364(new class_5903(class_2561.method_43470(config.messages.subtitleSuccess)));
            }
            // An empty text replaces the action-bar reminder that tick kept showing.
            if (config.limbo.showActionBarIndicator) player.method_43502(class_2561.method_43473(), true);
        }
        database.updateLogin(player.method_7334().name(), ip(player), config.sessions.enabled);
        send(player, message);
    }

    private boolean canRestoreSession(Account account, String ip) {
        // A session is restorable only if sessions are on, the account has a saved session, the
        // timeout is positive and a last-login time exists. With requireSameIp, the last IP must
        // match the joining IP.
        if (!config.sessions.enabled || !account.hasSession() || config.sessions.timeoutMinutes <= 0 || account.lastLogin() <= 0) return false;
        if (config.sessions.requireSameIp && (account.lastIp() == null || !account.lastIp().equals(ip))) return false;
        // Example: timeoutMinutes 10 and a last login 9 minutes ago gives 540000 <= 600000, so the
        // session is restored.
        return System.currentTimeMillis() - account.lastLogin() <= config.sessions.timeoutMinutes * 60_000L;
    }

    /**
     * Length limits are checked before the character regex. Pattern.matches must match the whole
     * password, so a single disallowed character fails it.
     */
    private CommandResult validateNewPassword(String password) {
        if (password.length() < config.security.minimumPasswordLength) return CommandResult.fail("Password must have at least " + config.security.minimumPasswordLength + " characters.");
        if (password.length() > config.security.maximumPasswordLength) return CommandResult.fail("Password is too long.");
        if (!Pattern.matches(config.restrictions.allowedPasswordCharacters, password)) return CommandResult.fail("Password contains unsupported characters.");
        // The empty message of a successful check is never shown. Callers only read success().
        return CommandResult.ok("");
    }

    /**
     * Only names of 2 to 16 characters that fully match the configured nickname pattern pass.
     */
    private boolean validName(String name) { return name.length() >= 2 && name.length() <= 16 && Pattern.matches(config.restrictions.allowedNicknameCharacters, name); }

    private void prompt(class_3222 player, LoginSession session, boolean ignoredFirstJoin) {
        session.lastPromptAt = System.currentTimeMillis();
        // The TOTP stage comes first, then registered picks the login or register text.
        String message = session.stage == Stage.TOTP ? config.messages.totpPrompt
                : session.registered ? config.messages.loginPrompt : config.messages.registerPrompt;
        send(player, message);
    }

    private void send(class_3222 player, String message) {
        // Null or blank messages are not sent, so blanking a config message turns it off. Every
        // other message gets config.messages.prefix in front.
        if (message != null && !message.isBlank()) player.method_64398(class_2561.method_43470(config.messages.prefix + message));
    }

    /**
     * Uses the numeric address when it is resolved, otherwise the host string, and otherwise
     * toString of a non-inet address. A null address becomes "unknown", which all such players
     * share for bans and registration limits.
     */
    private String ip(class_3222 player) {
        SocketAddress address = player.field_13987.method_48107();
        if (address instanceof InetSocketAddress inet) {
            return inet.getAddress() == null ? inet.getHostString() : inet.getAddress().getHostAddress();
        }
        return address == null ? "unknown" : address.toString();
    }

    /**
     * Shows which input the session expects next. It decides the prompt text and whether
     * submitTotp is accepted.
     */
    private enum Stage { REGISTER, PASSWORD, TOTP, AUTHENTICATED }

    /**
     * Mutable per-connection state with no locking. The fields are changed by command methods,
     * tick and the tasks queued on the server thread.
     */
    private static final class LoginSession {
        private boolean authenticated; private boolean registered; private Stage stage; private int failedAttempts;
        private boolean createSessionOnQuit;
        private final long joinedAt; private long lastPromptAt;
        /**
         * The anchor that movement is snapped back to and that restoreAfterSave returns to. It is
         * the limbo spot while in limbo, and otherwise the position at join or logout.
         */
        private double x; private double y; private double z; private float yaw; private float pitch;
        /**
         * hadBlindness records whether the field_5919 effect was already present, so this code
         * only removes an effect it added itself.
         */
        private boolean inLimbo; private boolean hadBlindness;
        /**
         * The return point used when leaving limbo, on disconnect and in prepareSave.
         */
        private double originalX;
        private double originalY;
        private double originalZ;
        private float originalYaw;
        private float originalPitch;
        private class_5321<class_1937> originalDimension;

        /**
         * The original position, dimension and effect flag are captured before anything moves the
         * player. The anchor starts at the current position.
         */
        private LoginSession(class_3222 player, boolean authenticated, boolean registered) {
            // The stage follows from the two flags: authenticated gives AUTHENTICATED, registered
            // gives PASSWORD, and anything else gives REGISTER.
            this.authenticated = authenticated; this.registered = registered; this.createSessionOnQuit = authenticated; this.stage = authenticated ? Stage.AUTHENTICATED : registered ? Stage.PASSWORD : Stage.REGISTER;
            // lastPromptAt 0 means the first tick pass after the join prompt waits a full
            // interval, because onJoin's prompt stamps it again.
            this.joinedAt = System.currentTimeMillis(); this.lastPromptAt = 0;
            this.originalX = player.method_23317();
            this.originalY = player.method_23318();
            this.originalZ = player.method_23321();
            this.originalYaw = player.method_36454();
            this.originalPitch = player.method_36455();
            this.originalDimension = player.method_51469().method_27983();
            this.hadBlindness = player.method_6059(class_1294.field_5919);
            resetAnchor(player);
        }

        private static LoginSession authenticated(class_3222 player) { return new LoginSession(player, true, true); }
        private static LoginSession restricted(class_3222 player, boolean registered) { return new LoginSession(player, false, registered); }

        private void resetAnchor(class_3222 player) { this.x = player.method_23317(); this.y = player.method_23318(); this.z = player.method_23321(); this.yaw = player.method_36454(); this.pitch = player.method_36455(); }

        /**
         * Picks a random point on a ring around the current X/Z at a fixed altitude. The anchor is
         * set to that destination so tick holds the player there.
         */
        private void enterLimbo(class_3222 player, AuthConfig.Limbo limboConfig) {
            this.inLimbo = true;
            double angle = ThreadLocalRandom.current().nextDouble() * 2 * Math.PI;
            // The radius is min + r * max(1, max - min). Example: min 1000, max 2000 gives 1000 to
            // 2000. If max <= min, the span is 1, so the range is min to min+1.
            double radius = limboConfig.minRadius + ThreadLocalRandom.current().nextDouble() * Math.max(1, limboConfig.maxRadius - limboConfig.minRadius);
            double destinationX = player.method_23317() + Math.cos(angle) * radius; double destinationZ = player.method_23321() + Math.sin(angle) * radius; double destinationY = limboConfig.altitude;
            // In the field_25180 dimension, the configured altitude is capped at 200.
            if (player.method_51469().method_27983() == class_1937.field_25180) destinationY = Math.min(destinationY, 200);
            player.method_48105(player.method_51469(), destinationX, destinationY, destinationZ, Set.of(), player.method_36454(), player.method_36455(), true);
            this.x = destinationX; this.y = destinationY; this.z = destinationZ; this.yaw = player.method_36454(); this.pitch = player.method_36455();
        }

        /**
         * Does nothing outside limbo. Falls back to the player's current level if the server is
         * null or the original dimension cannot be found.
         */
        private void restoreOriginalPosition(class_3222 player, MinecraftServer server) {
            if (!this.inLimbo) return;
            class_3218 targetLevel = null;
            if (server != null && this.originalDimension != null) targetLevel = server.method_3847(this.originalDimension);
            if (targetLevel == null) targetLevel = player.method_51469();
            player.method_48105(targetLevel, this.originalX, this.originalY, this.originalZ, Set.of(), this.originalYaw, this.originalPitch, true);
            this.inLimbo = false;
            // Clearing inLimbo and re-anchoring stops tick from pulling the player back to the old
            // limbo spot.
            this.resetAnchor(player);
        }

        /**
         * Returns the squared distance from the anchor, which avoids a square root. The caller's
         * threshold of 0.01 means 0.1 blocks.
         */
        private double distanceSquared(class_3222 player) { double dx=player.method_23317()-x, dy=player.method_23318()-y, dz=player.method_23321()-z; return dx*dx+dy*dy+dz*dz; }
    }

    /**
     * For a limbo session, moves the player back to the original coordinates and removes the
     * effect if this code added it. restoreAfterSave undoes both, so the two are used as a pair.
     */
    public void prepareSave(class_3222 player) {
        LoginSession session = sessions.get(player.method_5667());
        if (session != null && session.inLimbo) {
            player.method_5808(session.originalX, session.originalY, session.originalZ, session.originalYaw, session.originalPitch);
            if (config.limbo.applyBlindness && !session.hadBlindness) {
                player.method_6016(class_1294.field_5919);
            }
        }
    }

    public void restoreAfterSave(class_3222 player) {
        LoginSession session = sessions.get(player.method_5667());
        // Only an unauthenticated limbo session is moved back, and only while field_13987 exists
        // and method_14239 is false.
        if (session != null && session.inLimbo && !session.authenticated) {
            if (player.field_13987 != null && !player.method_14239()) {
                player.method_5808(session.x, session.y, session.z, session.yaw, session.pitch);
                if (config.limbo.applyBlindness && !session.hadBlindness) {
                    player.method_6092(new class_1293(
                            class_1294.field_5919, -1, 0, false, false, false));
                }
            }
        }
    }

    /**
     * A silent result has an empty message. It is used when the outcome was already sent to the
     * player some other way, or when the player was sent a method_52396 text.
     */
    public record CommandResult(boolean success, boolean silent, String message) {
        public static CommandResult ok(String message) { return new CommandResult(true, false, message); }
        public static CommandResult fail(String message) { return new CommandResult(false, false, message); }
        public static CommandResult silentSuccess() { return new CommandResult(true, true, ""); }
        public static CommandResult silentFailure() { return new CommandResult(false, true, ""); }
    }
}
