/*
 * Stores and reads per-user records for a bot in one SQLite table, users, through a single shared
 * JDBC connection. openConnection must run first and createTables next, and every other method
 * works through the static connection. Except for the refresh helpers, each method catches its own
 * errors, logs them and returns a default such as 0, "", false or -1. Single-column getters and
 * setters each wrap one parameterised statement, while the counting and listing queries select
 * users by a step of at least 15 combined with the inGroup, inChannel, following and mailConfirmed
 * flags. rebuildDatabase backs up the database file, recomputes every user's totalInvited and
 * balance through refreshAllUsers and refreshUserTotals, and copies the backup back if that
 * recomputation throws.
 */
package galdatia;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;

public class UserDatabase {
    /**
     * Shared by every method here and assigned only in openConnection. It stays null until that
     * call succeeds, so any earlier call hits a NullPointerException that the method's own catch
     * logs, or that the refresh helpers throw.
     */
    public static Connection connection = null;

    public static void openConnection() {
        try {
            // Loading the SQLite driver class by name registers it with DriverManager before the
            // jdbc:sqlite URL is resolved.
            Class.forName("org.sqlite.JDBC");
            // The path is relative, so users.db is opened or created in the process's working
            // directory, the same file rebuildDatabase backs up and restores as "users.db".
            connection = DriverManager.getConnection("jdbc:sqlite:file:users.db", "SA", "");
        } catch (Exception e) {
            // On failure the field keeps its previous value: null at startup, or the already
            // closed connection when called during a restore.
            Logger.log("Unable to init DataBase. Fatal Error.");
        }
    }

    public static void createTables() {
        try {
            Class.forName("org.sqlite.JDBC");
            // Needs openConnection to have succeeded; on a null connection the
            // NullPointerException lands in the catch below and no table is created.
            DatabaseMetaData dbm = connection.getMetaData();
            Statement stmt = connection.createStatement();
            // getTables returns a row only when a table named users already exists, so the schema
            // is created once and an existing table is never altered; columns added to the
            // statement below reach only fresh databases.
            ResultSet tables = dbm.getTables(null, null, "users", null);
            if (!tables.next()) {
                // lang is NOT NULL, so any insert must supply it, as registerUser's insert does
                // with 'EN'.
                String qry1 = "CREATE TABLE \"users\" (id BIGINT PRIMARY KEY, referral BIGINT, ethAddr VARCHAR(200), balance DOUBLE, totalInvited INTEGER, captchaBlock INTEGER, step INTEGER, inGroup BIT, inChannel BIT, name VARCHAR(200), username VARCHAR(200), mail VARCHAR(200), mailConfirmed BIT, twitter VARCHAR(200), following BIT, facebook VARCHAR(200), extra1 VARCHAR(200), extra2 VARCHAR(200), extra3 VARCHAR(200), lang VARCHAR(50) NOT NULL);";
                stmt.execute(qry1);
                // Runs only in the same branch as the table creation, so it is never attempted
                // against an existing database.
                qry1 = "CREATE UNIQUE INDEX user_index ON users (id);";
                stmt.execute(qry1);
            }
            stmt.close();
            tables.close();
        } catch (Exception e) {
            Logger.log("FATAL ERROR WHILE CREATING TABLE: " + e);
        }
    }

    /**
     * Writes one column of one user. The field is placed into the SQL text rather than bound, so
     * callers must pass an exact column name of users, as the setters below do with literals. The
     * value's runtime type picks the JDBC setter: setStep passes an int, autoboxed to Integer, so
     * setInt is used. A value of any other type, or null, binds nothing at index 1. A missing id
     * updates zero rows without an error, and callers get no result either way.
     */
    public static void updateUserField(long id, String field, Object value) {
        try {
            String qry = "UPDATE \"users\" SET " + field + "=? WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            if (value instanceof String) {
                statement.setString(1, (String) value);
            } else if (value instanceof Integer) {
                statement.setInt(1, (Integer) value);
            } else if (value instanceof Long) {
                statement.setLong(1, (Long) value);
            } else if (value instanceof Boolean) {
                statement.setBoolean(1, (Boolean) value);
            } else if (value instanceof Double) {
                statement.setDouble(1, (Double) value);
            }
            // Index 2 is the id in the WHERE clause, bound whichever branch above bound the value.
            statement.setLong(2, id);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Failed to update User: " + e);
        }
    }

    public static void registerUser(long id, long referral, String name, String username) {
        String user;
        if (username.equals("")) {
            user = "none";
        } else {
            user = "@" + username;
        }
        // If userExists reports false because its own lookup failed, the insert still runs; the
        // primary key on id then rejects a duplicate, and the catch below logs it.
        if (!userExists(id)) {
            try {
                // Fresh users start at step 0 with all flags 0, balance 0, text fields 'none' and
                // lang 'EN'.
                String qry = "INSERT INTO \"users\" (id, referral, ethAddr, balance, totalInvited, captchaBlock, step, inGroup, inChannel, name, username, mail, mailConfirmed, twitter, following, facebook, extra1, extra2, extra3, lang) VALUES (?, ?, 'none', 0, 0, 0, 0, 0, 0, ?, ?, 'none', 0, 'none', 0, 'none', 'none', 'none', 'none', 'EN')";
                PreparedStatement statement = connection.prepareStatement(qry);
                statement.setLong(1, id);
                statement.setLong(2, referral);
                statement.setString(3, name);
                statement.setString(4, user);
                statement.execute();
                statement.close();
            } catch (Exception e) {
                Logger.log("Error Registering User " + id + ": " + e);
            }
        }
    }

    /**
     * Like each single-column getter below, returns the column from the first matching row, or a
     * type default when there is no row or an error occurs. Here the fallback "" differs from the
     * 'none' a registered user starts with, so a missing user can be told apart from one without
     * an address.
     */
    public static String getEthAddr(long id) {
        try {
            String qry1 = "SELECT ethAddr FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("ethAddr");
                // Closing a statement also closes its result set under JDBC, so the value is
                // copied out before the close.
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    /**
     * 0 is both the fallback and the value countReferredUsers treats as having no referrer
     * (referral<>0), so a missing user reads like an unreferred one.
     */
    public static long getReferral(long id) {
        try {
            String qry1 = "SELECT referral FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                long value = resultSet.getLong("referral");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return 0;
    }

    /**
     * Balance is changed by addBalance and setBalance and overwritten by refreshUserTotals; a
     * missing user reads as 0.0.
     */
    public static double getBalance(long id) {
        try {
            String qry1 = "SELECT balance FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                double value = resultSet.getDouble("balance");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return 0.0;
    }

    /**
     * Changed by incrementTotalInvited and decrementTotalInvited and recomputed by
     * refreshUserTotals; a missing user reads as 0.
     */
    public static int getTotalInvited(long id) {
        try {
            String qry1 = "SELECT totalInvited FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int value = resultSet.getInt("totalInvited");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return 0;
    }

    /**
     * Reflects the increments of addCaptchaBlock since the last resetCaptchaBlock; a missing user
     * reads as 0, the same as a cleared count.
     */
    public static int getCaptchaBlock(long id) {
        try {
            String qry1 = "SELECT captchaBlock FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int value = resultSet.getInt("captchaBlock");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return 0;
    }

    /**
     * Unlike the other numeric getters, the fallback is -1, which no user starts with because the
     * insert sets step 0, so callers can tell a missing or unreadable user from one at step 0.
     */
    public static int getStep(long id) {
        try {
            String qry1 = "SELECT step FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int value = resultSet.getInt("step");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return -1;
    }

    /**
     * The boolean getters read BIT columns written as 0 or 1 and return false for a missing user,
     * the same as an unset flag.
     */
    public static boolean isMailConfirmed(long id) {
        try {
            String qry1 = "SELECT mailConfirmed FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                boolean value = resultSet.getBoolean("mailConfirmed");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return false;
    }

    public static boolean isInGroup(long id) {
        try {
            String qry1 = "SELECT inGroup FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                boolean value = resultSet.getBoolean("inGroup");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return false;
    }

    public static boolean isFollowing(long id) {
        try {
            String qry1 = "SELECT following FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                boolean value = resultSet.getBoolean("following");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return false;
    }

    public static boolean isInChannel(long id) {
        try {
            String qry1 = "SELECT inChannel FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                boolean value = resultSet.getBoolean("inChannel");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return false;
    }

    /**
     * The name is returned as stored by registerUser or setName, with no "@" formatting, unlike
     * username.
     */
    public static String getName(long id) {
        try {
            String qry1 = "SELECT name FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("name");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    /**
     * Returns the "@"-prefixed form or "none" written by registerUser or setUsername, and "" only
     * when no row is found.
     */
    public static String getUsername(long id) {
        try {
            String qry1 = "SELECT username FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("username");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    public static String getMail(long id) {
        try {
            String qry1 = "SELECT mail FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("mail");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    public static String getTwitter(long id) {
        try {
            String qry1 = "SELECT twitter FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("twitter");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    public static String getFacebook(long id) {
        try {
            String qry1 = "SELECT facebook FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("facebook");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    public static String getExtra1(long id) {
        try {
            String qry1 = "SELECT extra1 FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("extra1");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    public static String getExtra2(long id) {
        try {
            String qry1 = "SELECT extra2 FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("extra2");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    public static String getExtra3(long id) {
        try {
            String qry1 = "SELECT extra3 FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("extra3");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        return "";
    }

    /**
     * The fallback matches the lang value registerUser inserts, so a missing user and a new user
     * read the same language.
     */
    public static String getLang(long id) {
        try {
            String qry1 = "SELECT lang FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String value = resultSet.getString("lang");
                statement.close();
                return value;
            }
        } catch (Exception e) {
            Logger.log("Error Reading DataBase: " + e);
        }
        //default language
        return "EN";
    }

    public static void setEthAddr(long id, String value) {
        updateUserField(id, "ethAddr", value);
    }

    public static void setName(long id, String value) {
        updateUserField(id, "name", value);
    }

    public static void setUsername(long id, String value) {
        String user;
        if (value.equals("")) {
            user = "none";
        } else {
            user = "@" + value;
        }
        updateUserField(id, "username", user);
    }

    /**
     * The increment happens inside SQLite in one statement, so no value read earlier in Java can
     * overwrite a newer count. A missing id updates no row and raises no error.
     */
    public static void addCaptchaBlock(long id) {
        try {
            String qry = "UPDATE \"users\" SET captchaBlock=captchaBlock+1 WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            statement.setLong(1, id);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Error Adding Captcha: " + e);
        }
    }

    /**
     * Matching is exact text equality under SQLite's default binary collation, so the handle must
     * be passed in the same form it was stored. Returns -1 both for no match and for any error,
     * since the initial -1 is left in place. If several users hold the handle, the first row
     * returned wins.
     */
    public static long getIdByTwitter(String twitter) {
        long id = -1;
        try {
            String qry1 = "SELECT id FROM \"users\" WHERE twitter=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setString(1, twitter);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                id = rs.getLong("id");
            } else {
                id = -1;
            }
            statement.close();
        } catch (Exception e) {
            Logger.log("DATABASE - checkUserRow Error: " + e.toString());
        }
        return id;
    }

    // releases a Twitter handle from whichever user currently holds it
    public static void clearTwitter(String twitter) {
        // Normalises a bare handle: "alice " becomes "@alice". The trim happens only in this
        // branch, so a value already containing "@" is used exactly as given, spaces included.
        if (!twitter.contains("@")) {
            twitter = "@" + twitter.trim();
        }
        try {
            // following is cleared along with the handle, and every row holding that handle is
            // cleared, not just one.
            String qry = "UPDATE \"users\" SET twitter=\'none\', following=0 WHERE twitter=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            statement.setString(1, twitter);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Error Adding Captcha: " + e);
        }
    }

    /**
     * Returns false when the user is missing or the existence lookup failed, and true otherwise,
     * even if the update then fails, because updateUserField only logs.
     */
    public static boolean resetCaptchaBlock(long id) {
        if (!userExists(id)) {
            return false;
        } else {
            updateUserField(id, "captchaBlock", 0);
            return true;
        }
    }

    public static void setMail(long id, String value) {
        updateUserField(id, "mail", value);
    }

    public static void setTwitter(long id, String value) {
        updateUserField(id, "twitter", value);
    }

    public static void setFacebook(long id, String value) {
        updateUserField(id, "facebook", value);
    }

    public static void setStep(long id, int value) {
        updateUserField(id, "step", value);
    }

    /**
     * COUNT(*) yields one row whose value, given the primary key on id, is 0 or 1. Any error,
     * including unboxing a null id at setLong, is logged and reported as false, the same as "not
     * found".
     */
    public static boolean userExists(Long id) {
        try {
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\" WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setLong(1, id);
            ResultSet rs = statement.executeQuery();
            int value = rs.getInt("rowcount");
            if (value > 0) {
                statement.close();
                return true;
            } else {
                statement.close();
                return false;
            }
        } catch (Exception e) {
            Logger.log("DATABASE - checkUserRow Error: " + e.toString());
            return false;
        }
    }

    /**
     * Case-insensitive, because both sides are upper-cased: "0xAbC" submitted by one user matches
     * "0xabc" stored for another. The id<>? clause excludes the caller's own row, so submitting
     * one's own address again is not reported as taken. Errors, including a null ethAddr failing
     * at toUpperCase, return false.
     */
    public static boolean isEthAddrTaken(long id, String ethAddr) {
        try {
            String qry1 = "SELECT ethAddr FROM \"users\" WHERE UPPER(ethAddr)=? AND id<>?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setString(1, ethAddr.toUpperCase());
            statement.setLong(2, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                statement.close();
                return true;
            } else {
                statement.close();
                return false;
            }
        } catch (Exception e) {
            Logger.log("DATABASE - checkUserRow Error: " + e.toString());
            return false;
        }
    }

    /**
     * Same shape as isEthAddrTaken but with exact, case-sensitive matching, so two addresses that
     * differ only in letter case count as different. Errors return false.
     */
    public static boolean isMailTaken(long id, String mail) {
        try {
            String qry1 = "SELECT mail FROM \"users\" WHERE mail=? AND id<>?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setString(1, mail);
            statement.setLong(2, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                statement.close();
                return true;
            } else {
                statement.close();
                return false;
            }
        } catch (Exception e) {
            Logger.log("DATABASE - checkUserRow Error: " + e.toString());
            return false;
        }
    }

    /**
     * Exact text match excluding the caller's own row, so a handle with and without a leading "@"
     * count as different values; errors return false.
     */
    public static boolean isTwitterTaken(long id, String twitter) {
        try {
            String qry1 = "SELECT twitter FROM \"users\" WHERE twitter=? AND id<>?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setString(1, twitter);
            statement.setLong(2, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                statement.close();
                return true;
            } else {
                statement.close();
                return false;
            }
        } catch (Exception e) {
            Logger.log("DATABASE - checkUserRow Error: " + e.toString());
            return false;
        }
    }

    /**
     * Counts every row regardless of status. Errors print a stack trace instead of going through
     * Logger, and the method returns 0.
     */
    public static int countUsers() {
        try {
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\"";
            PreparedStatement statement = connection.prepareStatement(qry1);
            ResultSet rs = statement.executeQuery();
            int value = rs.getInt("rowcount");
            statement.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Requires group and channel membership plus step at least 15, which is stricter than
     * getActiveUserIds, whose filter is on step only.
     */
    public static int countActiveUsers() {
        try {
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\" WHERE inGroup=1 AND inChannel=1 AND step>=15";
            PreparedStatement statement = connection.prepareStatement(qry1);
            ResultSet rs = statement.executeQuery();
            int value = rs.getInt("rowcount");
            statement.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same condition as countActiveUsers, with the threshold bound as a parameter instead of
     * written into the SQL; calculateTotalReward uses this one.
     */
    public static int countQualifiedUsers() {
        try {
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\" WHERE inGroup=1 AND inChannel=1 AND step>=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setInt(1, 15);
            ResultSet rs = statement.executeQuery();
            int value = rs.getInt("rowcount");
            statement.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Filters on the following flag and step only, without group or channel membership.
     */
    public static int countFollowingUsers() {
        try {
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\" WHERE following=1 AND step>=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setInt(1, 15);
            ResultSet rs = statement.executeQuery();
            int value = rs.getInt("rowcount");
            statement.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Adds a non-zero referral and a confirmed mail to the qualified condition, so every user
     * counted here is also counted by countQualifiedUsers.
     */
    public static int countReferredUsers() {
        try {
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\" WHERE referral<>0 AND mailConfirmed=1 AND inGroup=1 AND inChannel=1 AND step>=?";
            PreparedStatement statement = connection.prepareStatement(qry1);
            statement.setInt(1, 15);
            ResultSet rs = statement.executeQuery();
            int value = rs.getInt("rowcount");
            statement.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sums the rewards of each category over all users, and a user in several categories
     * contributes to each. With assumed values tokenAmount 100, bonusAmount 20 and referralAmount
     * 50, 10 qualified, 4 following and 3 referred users give 1000 + 80 + 150 = 1230. Each count
     * falls back to 0 on error, which lowers the total without any signal.
     */
    public static double calculateTotalReward() {
        double generalReward = countQualifiedUsers() * Config.tokenAmount;
        generalReward += countFollowingUsers() * Config.bonusAmount;
        generalReward += countReferredUsers() * Config.referralAmount;
        return generalReward;
    }

    /**
     * Increments inside SQLite like addCaptchaBlock; decrementTotalInvited is its inverse.
     */
    public static void incrementTotalInvited(long id) {
        try {
            String qry = "UPDATE \"users\" SET totalInvited=totalInvited+1 WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            statement.setLong(1, id);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Error Adding REF to " + id + ": " + e);
        }
    }

    public static void incrementStep(long id) {
        try {
            String qry = "UPDATE \"users\" SET step=step+1 WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            statement.setLong(1, id);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Error Adding Step to " + id + ": " + e);
        }
    }

    /**
     * Has no lower bound, so repeated calls can take totalInvited below zero. A null refId fails
     * at unboxing inside the try and is logged.
     */
    public static void decrementTotalInvited(Long refId) {
        try {
            String qry = "UPDATE \"users\" SET totalInvited=totalInvited-1 WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            statement.setLong(1, refId);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Error removeOneInvited to user " + refId + ": " + e);
        }
    }

    /**
     * Adds in SQL, so a negative amount subtracts; a later refreshUserTotals replaces whatever
     * these adjustments produced.
     */
    public static void addBalance(long refId, double amount) {
        try {
            String qry = "UPDATE \"users\" SET balance=balance+? WHERE id=?";
            PreparedStatement statement = connection.prepareStatement(qry);
            statement.setDouble(1, amount);
            statement.setLong(2, refId);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            Logger.log("Error Adding " + amount + " of balance to " + refId + ": " + e);
        }
    }

    /**
     * Overwrites the balance rather than adding to it; addBalance is the relative form.
     */
    public static void setBalance(long id, double value) {
        updateUserField(id, "balance", value);
    }

    public static void setLang(long id, String value) {
        updateUserField(id, "lang", value);
    }

    /**
     * The counting and referral queries compare these BIT columns with 1 and 0, so these setters
     * move users into or out of those counts.
     */
    public static void setMailConfirmed(long id, boolean value) {
        updateUserField(id, "mailConfirmed", value);
    }

    public static void setInGroup(long id, boolean value) {
        updateUserField(id, "inGroup", value);
    }

    public static void setFollowing(long id, boolean value) {
        updateUserField(id, "following", value);
    }

    public static void setInChannel(long id, boolean value) {
        updateUserField(id, "inChannel", value);
    }

    /**
     * Returns users at step 15 or more regardless of flags, so it can include users that
     * countActiveUsers leaves out. On an error partway through, the ids gathered so far are still
     * returned.
     */
    public static ArrayList<Long> getActiveUserIds() {
        // A row whose id cannot be read is silently skipped.
        ArrayList<Long> idList = new ArrayList<>();
        try {
            Class.forName("org.sqlite.JDBC");
            Statement stmt = connection.createStatement();
            String qry1 = "SELECT id FROM \"users\" WHERE step >= 15;";

            ResultSet resultSet = stmt.executeQuery(qry1);

            while (resultSet.next()) {
                try {
                    idList.add(resultSet.getLong("id"));
                } catch (Exception loopE) {
                }
            }
            resultSet.close();
            stmt.close();
        } catch (Exception e) {
            Logger.log("Error getting IDs of active users: " + e);
        }
        return idList;
    }

    /**
     * The criteria are inGroup and following, while getValidReferralIds uses inGroup, inChannel
     * and mailConfirmed, so this count need not equal that list's size. Errors are logged and
     * return 0.
     */
    public static int countValidReferredIds(long referrerId) {
        try {
            Class.forName("org.sqlite.JDBC");
            Statement stmt = connection.createStatement();
            String qry1 = "SELECT COUNT(*) AS rowcount FROM \"users\" WHERE referral=" + referrerId + " AND inGroup=1 AND following=1 AND step>=15" + ";";
            ResultSet resultSet = stmt.executeQuery(qry1);
            int count = resultSet.getInt("rowcount");
            resultSet.close();
            stmt.close();
            return count;
        } catch (Exception e) {
            Logger.log("Error getting valid referred IDs count: " + e);
        }
        return 0;
    }

    //pega os ids de quem foi chamado
    public static ArrayList<Long> getValidReferralIds(long referrerId) {
        // Complements getInvalidReferralIds: for rows whose flags and step are not NULL, every
        // user referred by referrerId falls into exactly one of the two lists.
        ArrayList<Long> idList = new ArrayList<>();
        try {
            Class.forName("org.sqlite.JDBC");
            Statement stmt = connection.createStatement();
            String qry1 = "SELECT id FROM \"users\" WHERE referral=" + referrerId + " AND inGroup=1 AND inChannel=1 AND mailConfirmed=1 AND step >= 15" + ";";
            ResultSet resultSet = stmt.executeQuery(qry1);

            while (resultSet.next()) {
                try {
                    idList.add(resultSet.getLong("id"));
                } catch (Exception loopE) {
                }
            }
            resultSet.close();
            stmt.close();
        } catch (Exception e) {
            Logger.log("Error getting IDs of valid referrals: " + e);
        }
        return idList;
    }

    public static ArrayList<Long> getInvalidReferralIds(long referrerId) {
        ArrayList<Long> idList = new ArrayList<>();
        try {
            Class.forName("org.sqlite.JDBC");
            Statement stmt = connection.createStatement();
            // The OR list negates the valid-list condition, so failing any one check makes a
            // referral invalid; a user at step 20 who is in both chats but has mailConfirmed 0 is
            // listed here.
            String qry1 = "SELECT id FROM \"users\" WHERE referral=" + referrerId + " AND (mailConfirmed=0 OR inGroup=0 OR inChannel=0 OR step < 15" + ");";
            ResultSet resultSet = stmt.executeQuery(qry1);

            while (resultSet.next()) {
                try {
                    idList.add(resultSet.getLong("id"));
                } catch (Exception loopE) {
                }
            }
            resultSet.close();
            stmt.close();
        } catch (Exception e) {
            Logger.log("Error getting IDs of invalid referrals: " + e);
        }
        return idList;
    }

    /**
     * Each element has two slots, index 0 the id read as text and index 1 the twitter value, which
     * is "none" for users who never set one. Only users at step 15 or more are included.
     */
    public static ArrayList<String[]> getTwitterIdNamePairs() {
        ArrayList<String[]> pairList = new ArrayList<>();
        try {
            Class.forName("org.sqlite.JDBC");
            Statement stmt = connection.createStatement();
            String qry1 = "SELECT id, twitter FROM \"users\" WHERE step >= 15;";
            ResultSet resultSet = stmt.executeQuery(qry1);
            while (resultSet.next()) {
                try {
                    String[] tempPair = new String[2];
                    tempPair[0] = resultSet.getString("id");
                    tempPair[1] = resultSet.getString("twitter");
                    pairList.add(tempPair);
                } catch (Exception loopE) {
                }
            }
            resultSet.close();
            stmt.close();
        } catch (Exception e) {
            Logger.log("Error getting Twitter ID name Pair: " + e);
        }
        return pairList;
    }

    /**
     * Counts every user whose referral equals id, regardless of step or flags, unlike the valid
     * and invalid referral queries. The id is quoted as text, and because the referral column has
     * integer affinity SQLite converts it before comparing. Errors propagate to the caller instead
     * of being logged.
     */
    public static int countReferrals(Long id) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        Statement stmt = connection.createStatement();
        String query = "SELECT COUNT(*) AS rowcount FROM \"users\"" + "WHERE referral = '" + id + "';";
        ResultSet resultSet = stmt.executeQuery(query);
        int count = resultSet.getInt("rowcount");
        resultSet.close();
        stmt.close();
        return count;
    }

    /**
     * Recomputes a user's totals from scratch as balance = tokenAmount + count × referralAmount,
     * capped at maxTokens. With tokenAmount 100, referralAmount 50 and maxTokens 200, 3 referrals
     * give 250, which is capped to 200, while 1 referral gives 150. The result replaces any
     * balance changes made by addBalance or setBalance.
     */
    public static void refreshUserTotals(Long id) throws ClassNotFoundException, SQLException {
        int count = countReferrals(id);
        double balance = Config.tokenAmount + count * Config.referralAmount;
        if (balance > Config.maxTokens) {
            balance = Config.maxTokens;
        }

        Class.forName("org.sqlite.JDBC");
        Statement stmt = connection.createStatement();
        System.out.println("user " + id + " | totalInvited=" + count + " | balance=" + balance);
        // Values are written as quoted text, and the INTEGER and DOUBLE column affinities convert
        // them back to numbers when storing.
        stmt.execute("UPDATE \"users\" SET totalInvited = '" + count + "', balance = '" + balance + "' WHERE id='" + id + "';");
        stmt.close();
    }

    /**
     * Walks every user id and refreshes each through refreshUserTotals, which opens its own
     * statements on the same connection while this result set is still open. The first exception
     * stops the loop with earlier users already updated and is thrown to rebuildDatabase, which
     * then restores the backup.
     */
    public static void refreshAllUsers() throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        Statement stmt = connection.createStatement();

        ResultSet resultSet = stmt.executeQuery("SELECT id FROM \"users\";");
        // Printed as the denominator of the progress line, while i counts rows from 1.
        int max = resultSet.getFetchSize();
        int i = 1;
        while (resultSet.next()) {
            System.out.println(i + "/" + max);
            i++;
            refreshUserTotals(resultSet.getLong("id"));
        }
        resultSet.close();
        stmt.close();
    }

    /**
     * The class lock makes concurrent rebuild calls run one after another. The steps keep a fixed
     * order (back up, recompute, restore on failure), so users.db is changed only after a backup
     * copy exists.
     */
    public synchronized static void rebuildDatabase(long id) {
        Logger.log("ADMIN " + id + " asked for a DataBase Rebuild.");

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        // The timestamp has minute precision, so two rebuilds within the same minute share one
        // backup name, and the later copy replaces the earlier.
        String date = dateFormat.format(calendar.getTime());

        File original = new File("users.db");
        File backup = new File("db_backup_" + date + ".db");

        try {
            Logger.log("Backing Up current DataBase...");
            try {
                // A failure in the message, in sending the file or in copying it returns before
                // the database is touched. The file goes to the first entry of Config.adminIds,
                // while status messages go to the requesting id.
                MenuSender.sendTextMessage(BotHandler.bot, id, "Sending a Backup Copy of the DB for safety reasons...");
                MenuSender.sendBackupDocument(BotHandler.bot, Config.adminIds[0], original);
                FileUtils.copyFile(original, backup);
            } catch (Exception e) {
                MenuSender.sendTextMessage(BotHandler.bot, id, "DataBase Backup failed. Operation Aborted.");
                Logger.log("Failed to Backup DataBase. Aborted.");
                return;
            }
            Logger.log("DataBase Backup Completed!");

            MenuSender.sendTextMessage(BotHandler.bot, id, "Rebuilding DataBase... This may take a while.\nAll BOT operations are blocked during the operation.");
            Logger.log("Rebuilding DataBase...");

            // Throws ClassNotFoundException or SQLException on the first failing user, which lands
            // in the catch below.
            refreshAllUsers();
            Logger.log("Rebuild completed.");
            MenuSender.sendTextMessage(BotHandler.bot, id, "DataBase has been succesfully rebuilt.");
        } catch (Exception e) {
            Logger.log("Error while rebuilding DataBase: " + e);
            Logger.log("Restoring previous DataBase...");
            try {
                // The connection is closed before users.db is overwritten, and a failure to close
                // is ignored so that the restore is still attempted.
                connection.close();
            } catch (SQLException closeE) {
            }
            try {
                FileUtils.copyFile(backup, original);
                // openConnection catches its own errors, so the catch below is reached only by a
                // failed file copy. A failed reopen is logged inside openConnection, and the
                // restored message is still sent.
                UserDatabase.openConnection();
            } catch (Exception backE) {
                Logger.log("Restore Failed. WARNING: DataBase may be compromised: " + backE);
                MenuSender.sendTextMessage(BotHandler.bot, id, "An unexpected error occurred. Please contact Developer. Failed to restore old DataBase.\n\nDATABASE MAY BE COMPROMISED!");
                return;
            }
            MenuSender.sendTextMessage(BotHandler.bot, id, "An unexpected error occurred. Please contact Developer. DataBase has been restored.");
        }
    }
}
