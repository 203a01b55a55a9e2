package galdatia;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The bot's settings and shared state. Every setting is a static field that load fills from the
 * settings file, one key per field under the field's own name; data.cfg stays Storage's own.
 */
public class Config {

    // Telegram
    public static String botToken = "";
    public static String apiUrl = "https://api.telegram.org/bot";
    public static long[] adminIds = {};
    public static String botName = "";
    public static long groupChatId;
    public static long channelChatId;
    public static String groupName = "";
    public static String groupLink = "";
    public static String channelLink = "";

    // The project and its rewards
    public static String projectName = "";
    public static String tokenSymbol = "";
    public static double tokenAmount;
    public static double referralAmount;
    public static double bonusAmount;
    public static double penaltyAmount;
    public static double minBalance;
    public static double maxTokens;
    public static int[] stageCodes = {0, 1, 2, 15};
    public static int[] excludedStages = {};
    public static int maxRetries = 3;
    public static int cooldownMinutes = 60;
    public static boolean verifyOnJoin = true;
    public static int requiredLevel = 1;
    public static String facebookUrl = "";
    public static String twitterUrl = "";
    public static String twitterHandle = "";
    public static String websiteUrl = "";

    // Mailgun: the API base URL, the domain, the API key, and the sender's name and address.
    public static String mailApiUrl = "https://api.mailgun.net/v3";
    public static String mailDomain = "";
    public static String mailApiKey = "";
    public static String mailFromName = "";
    public static String mailFromAddress = "";

    // Twitter
    public static String twitterApiUrl = "https://api.twitter.com/1.1/";
    public static String twitterConsumerKey = "";
    public static String twitterConsumerSecret = "";
    public static String twitterAccessToken = "";
    public static String twitterAccessTokenSecret = "";

    // State kept while the bot runs; airdropEnded is IS_ENDED in data.cfg.
    public static boolean airdropEnded;
    public static boolean welcomeEnabled = true;
    public static double maxAllTokens = -1;
    public static boolean broadcastMode;
    public static Map<Long, Boolean> broadcastPending = new HashMap<>();
    public static String pendingAirdropMessage = "";
    public static Map<Long, Integer> mailCodes = new HashMap<>();

    /**
     * Reads the settings file. A key that names no field, or a value that does not parse, is
     * logged and the field keeps its value.
     */
    public static void load(String path) {
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            settings.load(in);
        } catch (Exception ex) {
            Logger.log("Failed to load settings " + path + ": " + ex);
            return;
        }
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key).trim();
            try {
                Field field = Config.class.getField(key);
                Class<?> type = field.getType();
                String[] items = value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
                if (type == String.class) field.set(null, value);
                else if (type == int.class) field.setInt(null, Integer.parseInt(value));
                else if (type == long.class) field.setLong(null, Long.parseLong(value));
                else if (type == double.class) field.setDouble(null, Double.parseDouble(value));
                else if (type == boolean.class) field.setBoolean(null, Boolean.parseBoolean(value));
                else if (type == int[].class) field.set(null, Arrays.stream(items).mapToInt(Integer::parseInt).toArray());
                else if (type == long[].class) field.set(null, Arrays.stream(items).mapToLong(Long::parseLong).toArray());
                else throw new IllegalArgumentException("not a setting");
            } catch (Exception ex) {
                Logger.log("Invalid setting " + key + ": " + ex);
            }
        }
    }
}
