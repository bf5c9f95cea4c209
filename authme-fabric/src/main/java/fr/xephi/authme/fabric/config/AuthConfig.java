/*
 * Loads, fills in defaults for and saves the plugin settings as a pretty-printed JSON file through
 * Gson, with one public nested object per settings section. If no file exists, load writes a fresh
 * default file. Otherwise it parses the file, replaces any null section with defaults, then clamps
 * numbers and normalizes commands in validate. validate must run after fillMissingSections because
 * it reads every section. The corrected values live only in memory: load does not write them back,
 * so save must be called to persist them.
 */
package fr.xephi.authme.fabric.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * GSON configuration. Missing sections receive defaults; out-of-range numbers are clamped and the
 * character patterns must compile.
 */
public final class AuthConfig {
    /**
     * One shared Gson instance serves both load and save, and pretty printing keeps the written
     * file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public Registration registration = new Registration();
    public Restrictions restrictions = new Restrictions();
    public Security security = new Security();
    public Sessions sessions = new Sessions();
    public Premium premium = new Premium();
    public Limbo limbo = new Limbo();
    public Messages messages = new Messages();

    /**
     * Throws IOException on file errors, and PatternSyntaxException from validate when either
     * character pattern does not compile. The path must have a parent, because that directory is
     * created first.
     */
    public static AuthConfig load(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        if (Files.notExists(path)) {
            // A missing file is created from the defaults, and those same defaults are returned
            // without validation, since every default value is already within the clamped ranges.
            AuthConfig fresh = new AuthConfig();
            fresh.save(path);
            return fresh;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            AuthConfig config = GSON.fromJson(reader, AuthConfig.class);
            // Gson returns null for an empty file, which is then treated like an all-default
            // config.
            if (config == null) {
                config = new AuthConfig();
            }
            config.fillMissingSections();
            config.validate();
            return config;
        }
    }

    public void save(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(this, writer);
        }
    }

    /**
     * Gson builds the object through its no-argument constructor, so fields absent from the JSON
     * keep their initializer values. An explicit null replaces them, though, so each section and
     * the command set are rebuilt here before validate dereferences them.
     */
    private void fillMissingSections() {
        if (registration == null) registration = new Registration();
        if (restrictions == null) restrictions = new Restrictions();
        if (security == null) security = new Security();
        if (sessions == null) sessions = new Sessions();
        if (premium == null) premium = new Premium();
        if (limbo == null) limbo = new Limbo();
        if (messages == null) messages = new Messages();
        if (restrictions.allowedCommands == null) restrictions.allowedCommands = Restrictions.defaultCommands();
    }

    private void validate() {
        // Radii are forced to at least 100 and kept at least 100 apart. For example, a minRadius
        // of 50 and a maxRadius of 120 become 100 and 200, while the defaults of 5000 and 25000
        // stay unchanged.
        limbo.minRadius = Math.max(100, limbo.minRadius);
        limbo.maxRadius = Math.max(limbo.minRadius + 100, limbo.maxRadius);
        registration.messageIntervalSeconds = Math.max(1, registration.messageIntervalSeconds);
        restrictions.loginTimeoutSeconds = Math.max(0, restrictions.loginTimeoutSeconds);
        restrictions.registerTimeoutSeconds = Math.max(0, restrictions.registerTimeoutSeconds);
        restrictions.maxRegistrationsPerIp = Math.max(0, restrictions.maxRegistrationsPerIp);
        security.minimumPasswordLength = Math.max(1, security.minimumPasswordLength);
        // This runs after the minimum is clamped, so a maximum below it is raised to match: a
        // minimum of 0 and a maximum of -3 both become 1.
        security.maximumPasswordLength = Math.max(security.minimumPasswordLength, security.maximumPasswordLength);
        security.maximumLoginTries = Math.max(1, security.maximumLoginTries);
        security.temporaryBanMinutes = Math.max(0, security.temporaryBanMinutes);
        sessions.timeoutMinutes = Math.max(0, sessions.timeoutMinutes);
        // Pending premium verification gets a floor of 30 seconds, while the timeouts, the ban
        // length and the per-IP limit only floor at 0.
        premium.pendingVerificationSeconds = Math.max(30, premium.pendingVerificationSeconds);

        // The patterns are compiled only to fail early: an invalid pattern throws out of load, and
        // the compiled result is discarded.
        Pattern.compile(restrictions.allowedNicknameCharacters);
        Pattern.compile(restrictions.allowedPasswordCharacters);
        // Commands are lower-cased and lose one leading slash, so "/Login" and "login" collapse
        // into a single entry, keeping first-seen order.
        restrictions.allowedCommands = restrictions.allowedCommands.stream()
            .map(value -> value.toLowerCase(Locale.ROOT).replaceFirst("^/", ""))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static final class Registration {
        public boolean enabled = true;
        public boolean force = true;
        public boolean requirePasswordConfirmation = true;
        public boolean forceLoginAfterRegistration = false;
        public int messageIntervalSeconds = 5;
    }

    public static final class Restrictions {
        public boolean allowChatBeforeLogin = false;
        public boolean allowMovementBeforeLogin = false;
        public boolean denyTabCompletionBeforeLogin = true;
        public boolean protectInventoryBeforeLogin = true;
        public boolean preventOtherCase = true;
        public boolean kickNonRegistered = false;
        public boolean kickOnWrongPassword = false;
        public int maxRegistrationsPerIp = 1;
        public int loginTimeoutSeconds = 30;
        public int registerTimeoutSeconds = 30;
        public String allowedNicknameCharacters = "[a-zA-Z0-9_]*";
        public String allowedPasswordCharacters = "[!-~]*";
        /**
         * Each config gets its own mutable copy. The source Set.of has no defined iteration order,
         * so the default entries have none either.
         */
        public Set<String> allowedCommands = defaultCommands();

        private static Set<String> defaultCommands() {
            return new LinkedHashSet<>(Set.of("login", "log", "l", "register", "reg", "totp", "2fa"));
        }
    }

    public static final class Security {
        public int minimumPasswordLength = 5;
        public int maximumPasswordLength = 128;
        public int maximumLoginTries = 5;
        public int temporaryBanMinutes = 10;
    }

    public static final class Sessions {
        public boolean enabled = true;
        public int timeoutMinutes = 10;
        public boolean requireSameIp = true;
    }

    public static final class Premium {
        public boolean enabled = true;
        public int pendingVerificationSeconds = 300;
        public boolean preserveOfflineUuid = true;
    }

    public static final class Limbo {
        public boolean enabled = true;
        public boolean applyBlindness = true;
        public boolean showActionBarIndicator = true;
        public boolean showTitleOnJoin = true;
        public double altitude = 320.0D;
        public int minRadius = 5_000;
        public int maxRadius = 25_000;
    }

    public static final class Messages {
        /**
         * The § sequences are Minecraft formatting codes and are kept inside the strings as
         * written.
         */
        public String prefix = "§6[AuthMe] §r";
        public String registerPrompt = "Please register with /register <password> <password>";
        public String loginPrompt = "Please log in with /login <password>";
        public String totpPrompt = "Enter your two-factor code with /totp code <code>";
        public String registered = "Registration successful.";
        public String loggedIn = "Login successful.";
        public String sessionRestored = "Your login session has been restored.";
        public String premiumVerified = "Premium account verified. Future joins are protected by Mojang authentication.";
        public String wrongPassword = "Wrong password.";
        public String restricted = "You must authenticate before doing that.";
        public String timeout = "Authentication timed out.";

        // Title / subtitle
        public String titleLogin = "§c§lNOT LOGGED IN";
        public String subtitleLogin = "§eUse §6/login <password> §eto authenticate";
        public String titleRegister = "§c§lNOT REGISTERED";
        public String subtitleRegister = "§eUse §6/register <password> <password>";

        // Action bar
        public String actionBarLogin = "§c⚠ You are not logged in! §7Type §6/login <password>";
        public String actionBarRegister = "§c⚠ You are not registered! §7Type §6/register <password> <password>";

        // Success title
        public String titleSuccess = "§a§lAUTHENTICATED";
        public String subtitleSuccess = "§aWelcome back!";
    }
}
