/*
 * Registers the player and admin commands with Brigadier and turns each into calls on AuthManager,
 * the database or the premium guard. Player commands run through withPlayer, which rejects
 * non-player sources and turns an AuthManager.CommandResult into a chat reply plus a 1 or 0
 * result. Admin commands sit under /authme behind isAdmin, and most of them first check that the
 * named account exists. Replies read the message prefix from the current config each time they are
 * sent, so a reload changes it at once. Handlers reach shared state through AuthMeFabric.get(), so
 * they need the mod to be initialized.
 */
package fr.xephi.authme.fabric.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import fr.xephi.authme.fabric.AuthManager;
import fr.xephi.authme.fabric.AuthMeFabric;
import fr.xephi.authme.fabric.data.Account;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class AuthCommands {
    private AuthCommands() {
    }

    public static void register() {
        // The whole tree is registered into whichever dispatcher the callback supplies, each time
        // the callback fires.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            registerLogin(dispatcher);
            registerRegistration(dispatcher);
            registerAccountCommands(dispatcher);
            registerTotp(dispatcher);
            registerPremium(dispatcher);
            registerAdmin(dispatcher);
        });
    }

    private static void registerLogin(CommandDispatcher<class_2168> dispatcher) {
        // StringArgumentType.word() reads one unquoted word, so a password containing characters
        // outside letters, digits and _ - . + fails to parse before reaching login.
        LiteralCommandNode<class_2168> login = dispatcher.register(class_2170.method_9247("login")
                .then(class_2170.method_9244("password", StringArgumentType.word())
                        .executes(context -> withPlayer(context.getSource(), player ->
                                manager().login(player, StringArgumentType.getString(context, "password"))))));

        // Redirecting to the login node makes "/l secret" and "/log secret" parse the same
        // password argument as "/login secret".
        dispatcher.register(class_2170.method_9247("l").redirect(login));
        dispatcher.register(class_2170.method_9247("log").redirect(login));
        // A bound method reference evaluates manager() once, when the tree is registered, so this
        // command keeps the AuthManager that existed at that moment. Lambdas that call manager()
        // inside look it up on every use.
        dispatcher.register(class_2170.method_9247("logout")
                .executes(context -> withPlayer(context.getSource(), manager()::logout)));
    }

    /**
     * "/register pw" passes an empty confirmation, and "/register pw pw2" passes the second word.
     * AuthManager decides what each form means.
     */
    private static void registerRegistration(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> registration = class_2170.method_9247("register")
                .then(class_2170.method_9244("password", StringArgumentType.word())
                        .executes(context -> withPlayer(context.getSource(), player ->
                                manager().register(player, StringArgumentType.getString(context, "password"), "")))
                        .then(class_2170.method_9244("confirmation", StringArgumentType.word())
                                .executes(context -> withPlayer(context.getSource(), player ->
                                        manager().register(player,
                                                StringArgumentType.getString(context, "password"),
                                                StringArgumentType.getString(context, "confirmation"))))));

        // The node returned by register is needed as the target of the "reg" alias.
        LiteralCommandNode<class_2168> register = dispatcher.register(registration);
        dispatcher.register(class_2170.method_9247("reg").redirect(register));
    }

    /**
     * Both passwords are required; "/changepassword old" alone has no executable node and fails to
     * parse.
     */
    private static void registerAccountCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("changepassword")
                .then(class_2170.method_9244("oldPassword", StringArgumentType.word())
                        .then(class_2170.method_9244("newPassword", StringArgumentType.word())
                                .executes(context -> withPlayer(context.getSource(), player ->
                                        manager().changePassword(player,
                                                StringArgumentType.getString(context, "oldPassword"),
                                                StringArgumentType.getString(context, "newPassword")))))));

        // Unregistering requires the current password, which is passed on to AuthManager.
        dispatcher.register(class_2170.method_9247("unregister")
                .then(class_2170.method_9244("password", StringArgumentType.word())
                        .executes(context -> withPlayer(context.getSource(), player ->
                                manager().unregister(player, StringArgumentType.getString(context, "password"))))));
    }

    private static void registerTotp(CommandDispatcher<class_2168> dispatcher) {
        // Subcommands are code, add, confirm and remove. Only add takes no argument, and it uses a
        // bound method reference, so its AuthManager is captured at registration.
        LiteralArgumentBuilder<class_2168> tree = class_2170.method_9247("totp")
                .then(class_2170.method_9247("code")
                        .then(class_2170.method_9244("code", StringArgumentType.word())
                                .executes(context -> withPlayer(context.getSource(), player ->
                                        manager().submitTotp(player, StringArgumentType.getString(context, "code"))))))
                .then(class_2170.method_9247("add")
                        .executes(context -> withPlayer(context.getSource(), manager()::beginTotpSetup)))
                .then(class_2170.method_9247("confirm")
                        .then(class_2170.method_9244("code", StringArgumentType.word())
                                .executes(context -> withPlayer(context.getSource(), player ->
                                        manager().confirmTotpSetup(player, StringArgumentType.getString(context, "code"))))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("code", StringArgumentType.word())
                                .executes(context -> withPlayer(context.getSource(), player ->
                                        manager().removeTotp(player, StringArgumentType.getString(context, "code"))))));

        LiteralCommandNode<class_2168> totp = dispatcher.register(tree);
        // "/2fa add" redirects into the same subtree as "/totp add".
        dispatcher.register(class_2170.method_9247("2fa").redirect(totp));
    }

    private static void registerPremium(CommandDispatcher<class_2168> dispatcher) {
        // Neither command takes arguments; the receiver is captured when the tree is registered,
        // as with logout.
        dispatcher.register(class_2170.method_9247("premium")
                .executes(context -> withPlayer(context.getSource(), manager()::beginPremiumEnrollment)));
        dispatcher.register(class_2170.method_9247("freemium")
                .executes(context -> withPlayer(context.getSource(), manager()::disablePremium)));
    }

    private static void registerAdmin(CommandDispatcher<class_2168> dispatcher) {
        // The requires check on the root gates every subcommand, because they can only be reached
        // through this node. Bare "/authme" and "/authme version" print the same text.
        dispatcher.register(class_2170.method_9247("authme")
                .requires(AuthCommands::isAdmin)
                .executes(context -> success(context.getSource(), "AuthMe Fabric 6.1.0-fabric for Minecraft 1.21.11"))
                .then(class_2170.method_9247("version")
                        .executes(context -> success(context.getSource(),
                                "AuthMe Fabric 6.1.0-fabric for Minecraft 1.21.11")))
                .then(class_2170.method_9247("reload")
                        .executes(context -> reload(context.getSource())))
                .then(class_2170.method_9247("register")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .then(class_2170.method_9244("password", StringArgumentType.word())
                                        .executes(context -> adminRegister(context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                StringArgumentType.getString(context, "password"))))))
                .then(class_2170.method_9247("unregister")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> adminUnregister(context.getSource(),
                                        StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("password")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .then(class_2170.method_9244("password", StringArgumentType.word())
                                        .executes(context -> adminPassword(context.getSource(),
                                                StringArgumentType.getString(context, "player"),
                                                StringArgumentType.getString(context, "password"))))))
                .then(class_2170.method_9247("forcelogin")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> forceLogin(context.getSource(),
                                        StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("accounts")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> accounts(context.getSource(),
                                        StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("recent")
                        .executes(context -> list(context.getSource(), "Recent accounts", manager().recent())))
                .then(class_2170.method_9247("backup")
                        .executes(context -> backup(context.getSource())))
                .then(class_2170.method_9247("premium")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> adminPremium(context.getSource(),
                                        StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("freemium")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> adminFreemium(context.getSource(),
                                        StringArgumentType.getString(context, "player")))))
                .then(class_2170.method_9247("disabletotp")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(context -> disableTotp(context.getSource(),
                                        StringArgumentType.getString(context, "player"))))));
    }

    /**
     * Existence is checked here. AuthManager.adminRegister receives the name and password
     * exactly as typed.
     */
    private static int adminRegister(class_2168 source, String username, String password) {
        if (mod().database().find(username).isPresent()) {
            return failure(source, "That account already exists.");
        }
        manager().adminRegister(username, password);
        return success(source, "Registered " + username + '.');
    }

    /**
     * Premium state is cleared while the account row still exists, and only then is the row
     * deleted.
     */
    private static int adminUnregister(class_2168 source, String username) {
        if (mod().database().find(username).isEmpty()) {
            return failure(source, "That account is not registered.");
        }
        mod().premiumGuard().setFreemium(username);
        mod().database().delete(username);
        return success(source, "Unregistered " + username + '.');
    }

    private static int adminPassword(class_2168 source, String username, String password) {
        // The existence check happens here, so AuthManager.adminChangePassword is only called for
        // registered names.
        if (mod().database().find(username).isEmpty()) {
            return failure(source, "That account is not registered.");
        }
        manager().adminChangePassword(username, password);
        return success(source, "Changed the password for " + username + '.');
    }

    private static int forceLogin(class_2168 source, String username) {
        // Looks up an online player by the typed name; null means no such player is connected.
        class_3222 player = source.method_9211().method_3760().method_14566(username);
        if (player == null) {
            return failure(source, "That player is not online.");
        }
        // A false result from AuthManager is reported as an unregistered account.
        return manager().forceLogin(player)
                ? success(source, "Force-logged in " + username + '.')
                : failure(source, "That account is not registered.");
    }

    private static int accounts(class_2168 source, String username) {
        // AuthManager supplies the list, and list() formats it, writing "none" when it is empty.
        return list(source, "Accounts associated with " + username, manager().accounts(username));
    }

    private static int adminPremium(class_2168 source, String username) {
        // The account is loaded once and used for both the existence check and the premium check.
        Optional<Account> account = mod().database().find(username);
        if (account.isEmpty()) {
            return failure(source, "That account is not registered.");
        }
        if (account.get().isPremium()) {
            return failure(source, "Premium mode is already enabled.");
        }

        // Sent right away, so the admin sees progress while the lookup is still pending.
        source.method_9226(() -> class_2561.method_43470("Looking up " + username + " with Mojang..."), false);
        // The lookup completes off-thread; report back on the server thread
        mod().mojangProfileService().lookupUuid(username).whenComplete((uuid, error) ->
                source.method_9211().execute(() -> {
                    // On error the uuid value is not examined; only the exception message is
                    // reported.
                    if (error != null) {
                        failure(source, "Mojang lookup failed: " + error.getMessage());
                    } else if (uuid.isEmpty()) {
                        failure(source, "No paid Minecraft account exists with that name.");
                    } else if (mod().premiumGuard().setPremium(username, uuid.get())) {
                        success(source, "Protected " + username + " with premium UUID " + uuid.get() + '.');
                    } else {
                        failure(source, "Could not update that account.");
                    }
                }));
        // The command reports success as soon as the lookup starts; any later failure shows up
        // only as a message, not in this return value.
        return 1;
    }

    private static int adminFreemium(class_2168 source, String username) {
        if (mod().database().find(username).isEmpty()) {
            return failure(source, "That account is not registered.");
        }
        // Unlike adminUnregister, the guard's boolean result decides which message is shown here.
        return mod().premiumGuard().setFreemium(username)
                ? success(source, "Disabled premium mode for " + username + '.')
                : failure(source, "Could not update that account.");
    }

    private static int disableTotp(class_2168 source, String username) {
        if (mod().database().find(username).isEmpty()) {
            return failure(source, "That account is not registered.");
        }
        // A null secret is what this command writes to turn off two-factor for the account.
        mod().database().setTotpSecret(username, null);
        return success(source, "Disabled two-factor authentication for " + username + '.');
    }

    private static int backup(class_2168 source) {
        // Any exception from the backup is logged with its stack trace, and only its message is
        // shown to the sender.
        try {
            Path path = manager().backup();
            return success(source, "Backup created at " + path.toAbsolutePath());
        } catch (Exception exception) {
            AuthMeFabric.LOGGER.error("Database backup failed", exception);
            return failure(source, "Backup failed: " + exception.getMessage());
        }
    }

    private static int reload(class_2168 source) {
        // Reload errors are shown to the sender but not logged; a failed reload leaves the
        // previous config in place.
        try {
            mod().reloadConfig();
            return success(source, "Configuration reloaded.");
        } catch (Exception exception) {
            return failure(source, "Reload failed: " + exception.getMessage());
        }
    }

    private static int withPlayer(class_2168 source, PlayerAction action) {
        // A null player means the source is not a player, such as the console, so player-only
        // commands stop here.
        class_3222 player = source.method_44023();
        if (player == null) {
            return failure(source, "This command can only be used by a player.");
        }

        AuthManager.CommandResult result = action.execute(player);
        // A silent result sends no chat reply and still returns its status, for example 1 for
        // success and 0 for failure.
        if (result.silent()) {
            return result.success() ? 1 : 0;
        }
        // Otherwise the result's message is sent as normal feedback on success and through
        // method_9213 on failure.
        return result.success()
                ? success(source, result.message())
                : failure(source, result.message());
    }

    private static int list(class_2168 source, String heading, List<String> values) {
        // Example: heading "Recent accounts" with ["alex", "sam"] gives "Recent accounts: alex,
        // sam"; an empty list gives "Recent accounts: none".
        return success(source, heading + ": " + (values.isEmpty() ? "none" : String.join(", ", values)));
    }

    // Non-player sources (console) are always allowed
    private static boolean isAdmin(class_2168 source) {
        class_3222 player = source.method_44023();
        // A player passes only if the player list's method_14569 accepts the value from the
        // player's method_72498.
        return player == null || source.method_9211().method_3760().method_14569(player.method_72498());
    }

    private static int success(class_2168 source, String message) {
        // The supplier builds the text only when the feedback is actually sent; returning 1 tells
        // Brigadier the command succeeded.
        source.method_9226(() -> class_2561.method_43470(mod().config().messages.prefix + message), false);
        return 1;
    }

    private static int failure(class_2168 source, String message) {
        // Failures are sent through method_9213 and return 0.
        source.method_9213(class_2561.method_43470(mod().config().messages.prefix + message));
        return 0;
    }

    private static AuthMeFabric mod() {
        // Throws IllegalStateException if called before the mod has initialized.
        return AuthMeFabric.get();
    }

    private static AuthManager manager() {
        // Looked up on each call, so lambdas that call it always reach the manager held by the
        // current mod instance.
        return mod().authManager();
    }

    @FunctionalInterface
    private interface PlayerAction {
        AuthManager.CommandResult execute(class_3222 player);
    }
}
