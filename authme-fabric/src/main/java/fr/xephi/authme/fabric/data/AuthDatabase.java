/*
 * Keeps account rows in one SQLite file behind a single JDBC connection, which open creates and
 * close releases. Every public query or update fails with IllegalStateException until open has
 * run. All public methods are synchronized on the instance, so the connection is used by one
 * thread at a time. Usernames are matched case-insensitively with LOWER on both sides, while
 * register stores them lower-cased and keeps the display casing in realname. SQL errors are
 * rethrown as unchecked IllegalStateException naming the action and the file, except a uniqueness
 * clash during register.
 */
package fr.xephi.authme.fabric.data;

import fr.xephi.authme.fabric.security.PasswordHasher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * SQLite store using the {@code authme} table layout.
 */
public final class AuthDatabase implements AutoCloseable {
    /**
     * Used by the column checks and ALTER statements, while the other queries spell the table name
     * out, so both must change together.
     */
    private static final String TABLE = "authme";
    /**
     * Timestamp for backup file names, down to the second, in local time.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path path;
    /**
     * Null before open and after close, which requireOpen uses to reject calls.
     */
    private Connection connection;

    public AuthDatabase(Path path) {
        this.path = path;
    }

    /**
     * Registers the SQLite driver by loading its class, then opens the file, which SQLite creates
     * if it is absent.
     */
    public synchronized void open() throws SQLException, IOException {
        Files.createDirectories(path.getParent());
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException exception) {
            throw new SQLException("The bundled SQLite driver could not be loaded", exception);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // WAL lets readers proceed during a write. busy_timeout makes a locked database wait
            // up to 5000 ms before failing with a busy error.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA busy_timeout=5000");
            // The column defaults fill coordinates, world and flags for rows inserted by register,
            // which names only some of the columns.
            statement.execute("CREATE TABLE IF NOT EXISTS authme (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "username VARCHAR(255) NOT NULL UNIQUE,"
                + "realname VARCHAR(255) NOT NULL DEFAULT 'Player',"
                + "password VARCHAR(255) NOT NULL DEFAULT '',"
                + "ip VARCHAR(40),"
                + "lastlogin INTEGER,"
                + "regip VARCHAR(40),"
                + "regdate INTEGER,"
                + "x DOUBLE NOT NULL DEFAULT 0.0,"
                + "y DOUBLE NOT NULL DEFAULT 0.0,"
                + "z DOUBLE NOT NULL DEFAULT 0.0,"
                + "world VARCHAR(255) NOT NULL DEFAULT 'world',"
                + "yaw FLOAT,"
                + "pitch FLOAT,"
                + "email VARCHAR(255),"
                + "isLogged INTEGER NOT NULL DEFAULT 0,"
                + "hasSession INTEGER NOT NULL DEFAULT 0,"
                + "totp VARCHAR(32),"
                + "premiumUUID VARCHAR(36))");
        }
        // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so these checks add any
        // of the listed columns it lacks. The id and username columns are not checked.
        addColumnIfMissing("realname", "VARCHAR(255) NOT NULL DEFAULT 'Player'");
        addColumnIfMissing("password", "VARCHAR(255) NOT NULL DEFAULT ''");
        addColumnIfMissing("ip", "VARCHAR(40)");
        addColumnIfMissing("lastlogin", "INTEGER");
        addColumnIfMissing("regip", "VARCHAR(40)");
        addColumnIfMissing("regdate", "INTEGER");
        addColumnIfMissing("email", "VARCHAR(255)");
        addColumnIfMissing("isLogged", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("hasSession", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("totp", "VARCHAR(32)");
        addColumnIfMissing("premiumUUID", "VARCHAR(36)");
    }

    /**
     * Looks the column up through JDBC metadata and issues ALTER TABLE only when no row comes
     * back. The definition string is placed into the SQL exactly as given.
     */
    private void addColumnIfMissing(String column, String definition) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet columns = metaData.getColumns(null, null, TABLE, column)) {
            if (columns.next()) {
                return;
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + TABLE + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Returns the first case-insensitive match, so "Steve" finds a row stored as "steve"; no match
     * gives an empty Optional.
     */
    public synchronized Optional<Account> find(String username) {
        requireOpen();
        String sql = "SELECT username, realname, password, ip, lastlogin, regip, regdate, email, hasSession, totp, premiumUUID "
            + "FROM authme WHERE LOWER(username)=LOWER(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, username);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(readAccount(result)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw databaseFailure("read account", exception);
        }
    }

    public synchronized boolean register(String username, String realName, String password, String ip) {
        requireOpen();
        String sql = "INSERT INTO authme (username, realname, password, ip, lastlogin, regip, regdate, isLogged, hasSession) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, 1, 0)";
        long now = System.currentTimeMillis();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The name is stored lower-cased, so the UNIQUE constraint rejects a second name that
            // differs only in case.
            statement.setString(1, username.toLowerCase(Locale.ROOT));
            statement.setString(2, realName);
            // Only the hash is stored. The same IP fills both the last and the registration IP,
            // and both timestamps get the same epoch-millisecond value.
            statement.setString(3, PasswordHasher.hash(password));
            statement.setString(4, ip);
            statement.setLong(5, now);
            statement.setString(6, ip);
            statement.setLong(7, now);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            // A duplicate name is recognized by the driver message containing "unique" and is
            // reported as false instead of an exception.
            if (exception.getMessage() != null && exception.getMessage().toLowerCase(Locale.ROOT).contains("unique")) {
                return false;
            }
            throw databaseFailure("register account", exception);
        }
    }

    public synchronized boolean delete(String username) {
        // Returns true only when exactly one row was deleted; the update helper performs the open
        // check.
        return update("DELETE FROM authme WHERE LOWER(username)=LOWER(?)", username) == 1;
    }

    public synchronized boolean updatePassword(String username, String password) {
        requireOpen();
        String sql = "UPDATE authme SET password=? WHERE LOWER(username)=LOWER(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, PasswordHasher.hash(password));
            statement.setString(2, username);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw databaseFailure("update password", exception);
        }
    }

    /**
     * Stamps lastlogin with the current time and writes the hasSession flag into both isLogged and
     * hasSession. Returns false when no row matches.
     */
    public synchronized boolean updateLogin(String username, String ip, boolean hasSession) {
        requireOpen();
        String sql = "UPDATE authme SET ip=?, lastlogin=?, isLogged=?, hasSession=? WHERE LOWER(username)=LOWER(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ip);
            statement.setLong(2, System.currentTimeMillis());
            statement.setInt(3, hasSession ? 1 : 0);
            statement.setInt(4, hasSession ? 1 : 0);
            statement.setString(5, username);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw databaseFailure("update login", exception);
        }
    }

    public synchronized boolean setLoggedOut(String username, boolean clearSession) {
        // clearSession chooses whether the stored session flag is reset as well; isLogged is
        // cleared either way.
        String sql = clearSession
            ? "UPDATE authme SET isLogged=0, hasSession=0 WHERE LOWER(username)=LOWER(?)"
            : "UPDATE authme SET isLogged=0 WHERE LOWER(username)=LOWER(?)";
        return update(sql, username) == 1;
    }

    public synchronized boolean setPremiumUuid(String username, UUID premiumUuid) {
        requireOpen();
        String sql = "UPDATE authme SET premiumUUID=? WHERE LOWER(username)=LOWER(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Null writes SQL NULL, which readAccount turns into a null premiumUuid, so the
            // account is no longer premium.
            if (premiumUuid == null) {
                statement.setNull(1, java.sql.Types.VARCHAR);
            } else {
                statement.setString(1, premiumUuid.toString());
            }
            statement.setString(2, username);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw databaseFailure("update premium UUID", exception);
        }
    }

    public synchronized boolean setTotpSecret(String username, String secret) {
        requireOpen();
        String sql = "UPDATE authme SET totp=? WHERE LOWER(username)=LOWER(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // A null secret clears the column the same way.
            if (secret == null) {
                statement.setNull(1, java.sql.Types.VARCHAR);
            } else {
                statement.setString(1, secret);
            }
            statement.setString(2, username);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw databaseFailure("update TOTP secret", exception);
        }
    }

    public synchronized int registrationCountForIp(String ip) {
        // Counts only by registration IP, as an exact string match; returns 0 when none match.
        return count("SELECT COUNT(*) FROM authme WHERE regip=?", ip);
    }

    public synchronized List<String> accountsForIp(String ip) {
        requireOpen();
        List<String> result = new ArrayList<>();
        // A row matches if either its last IP or its registration IP equals ip, and it appears
        // once even when both do. Names come back sorted.
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT realname FROM authme WHERE ip=? OR regip=? ORDER BY realname")) {
            statement.setString(1, ip);
            statement.setString(2, ip);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(rows.getString(1));
                }
            }
            return result;
        } catch (SQLException exception) {
            throw databaseFailure("list accounts", exception);
        }
    }

    public synchronized List<String> recent(int limit) {
        requireOpen();
        List<String> result = new ArrayList<>();
        // Newest lastlogin comes first. SQLite sorts NULL lowest, so rows without a login time
        // come last.
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT realname FROM authme ORDER BY lastlogin DESC LIMIT ?")) {
            statement.setInt(1, limit);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(rows.getString(1));
                }
            }
            return result;
        } catch (SQLException exception) {
            throw databaseFailure("list recent accounts", exception);
        }
    }

    /**
     * Keys are lower-cased usernames. Rows whose UUID text fails to parse are skipped silently,
     * and if two names lower-case alike, the later row overwrites the earlier one.
     */
    public synchronized Map<String, UUID> loadPremiumAccounts() {
        requireOpen();
        Map<String, UUID> result = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                 "SELECT username, premiumUUID FROM authme WHERE premiumUUID IS NOT NULL AND premiumUUID<>''")) {
            while (rows.next()) {
                try {
                    result.put(rows.getString(1).toLowerCase(Locale.ROOT), UUID.fromString(rows.getString(2)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return result;
        } catch (SQLException exception) {
            throw databaseFailure("load premium accounts", exception);
        }
    }

    public synchronized Path backup() throws SQLException, IOException {
        requireOpen();
        try (Statement statement = connection.createStatement()) {
            // A full checkpoint first moves committed WAL content into the main file, so copying
            // that one file captures the data.
            statement.execute("PRAGMA wal_checkpoint(FULL)");
        }
        Path directory = path.getParent().resolve("backups");
        Files.createDirectories(directory);
        // Files are named like authme-yyyyMMdd-HHmmss.db. A second backup within the same second
        // finds the file already present, and Files.copy then throws FileAlreadyExistsException
        // because no replace option is given.
        Path destination = directory.resolve("authme-" + BACKUP_TIME.format(LocalDateTime.now()) + ".db");
        return Files.copy(path, destination, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Runs a statement with one string parameter and returns the changed-row count, which callers
     * compare to 1.
     */
    private int update(String sql, String value) {
        requireOpen();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            return statement.executeUpdate();
        } catch (SQLException exception) {
            throw databaseFailure("update account", exception);
        }
    }

    /**
     * Reads the first column of the first row, or returns 0 if the query produces no row.
     */
    private int count(String sql, String value) {
        requireOpen();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw databaseFailure("count accounts", exception);
        }
    }

    private Account readAccount(ResultSet result) throws SQLException {
        // A blank or unparseable premiumUUID yields null rather than an error, so such an account
        // is not premium.
        UUID premiumUuid = null;
        String premium = result.getString("premiumUUID");
        if (premium != null && !premium.isBlank()) {
            try {
                premiumUuid = UUID.fromString(premium);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // JDBC getLong returns 0 for a NULL lastlogin or regdate, and any nonzero hasSession value
        // counts as true.
        return new Account(
            result.getString("username"),
            result.getString("realname"),
            result.getString("password"),
            result.getString("ip"),
            result.getLong("lastlogin"),
            result.getString("regip"),
            result.getLong("regdate"),
            result.getString("email"),
            result.getInt("hasSession") != 0,
            result.getString("totp"),
            premiumUuid
        );
    }

    private void requireOpen() {
        if (connection == null) {
            throw new IllegalStateException("AuthMe database is not open");
        }
    }

    /**
     * Builds, without throwing, an unchecked exception whose message reads like "Could not read
     * account in" followed by the database path.
     */
    private IllegalStateException databaseFailure(String action, SQLException exception) {
        return new IllegalStateException("Could not " + action + " in " + path, exception);
    }

    @Override
    public synchronized void close() {
        // Calling close twice does nothing the second time. A failure while closing is ignored,
        // and the field is nulled in finally, so later calls fail in requireOpen.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
        } finally {
            connection = null;
        }
    }
}
