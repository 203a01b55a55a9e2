package galdatia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Keeps the followers of the project's Twitter account in twitterFollowers.txt, one screen name a
 * line, for MemberMonitor.checkTwitterFollowers and SocialLinkHandler.
 */
public class TwitterFollowers {

    static final String FOLLOWERS_FILE = "twitterFollowers.txt";

    private static Twitter twitter;

    private static Twitter twitter() {
        if (twitter == null) {
            twitter = new TwitterFactory(new ConfigurationBuilder()
                    .setRestBaseURL(Config.twitterApiUrl)
                    .setOAuthConsumerKey(Config.twitterConsumerKey)
                    .setOAuthConsumerSecret(Config.twitterConsumerSecret)
                    .setOAuthAccessToken(Config.twitterAccessToken)
                    .setOAuthAccessTokenSecret(Config.twitterAccessTokenSecret)
                    .build()).getInstance();
        }
        return twitter;
    }

    /**
     * Fetches every page of the handle's followers and rewrites the file; on any failure the file
     * is left as it was and false is returned.
     */
    public static boolean saveFollowersToFile(String handle) {
        try {
            List<String> names = new ArrayList<>();
            long cursor = -1;
            do {
                PagableResponseList<User> page = twitter().getFollowersList(handle.replace("@", "").trim(), cursor, 200);
                for (User user : page) names.add(user.getScreenName());
                cursor = page.getNextCursor();
            } while (cursor != 0);
            FileUtils.writeLines(new File(FOLLOWERS_FILE), "UTF-8", names, "\n");
            return true;
        } catch (Exception ex) {
            Logger.log("Failed to get Twitter followers: " + ex);
            return false;
        }
    }

    /**
     * Compares as checkTwitterFollowers does: no "@", case or surrounding spaces.
     */
    public static boolean isFollowerListed(String name) {
        try {
            String wanted = name.replace("@", "").toLowerCase().trim();
            for (String follower : Files.readAllLines(Paths.get(FOLLOWERS_FILE), StandardCharsets.UTF_8)) {
                if (follower.replace("@", "").toLowerCase().trim().equals(wanted)) return true;
            }
        } catch (Exception ex) {
            Logger.log("Failed to read Twitter followers: " + ex);
        }
        return false;
    }
}
