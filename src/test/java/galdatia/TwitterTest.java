/*
 * Fills FakeApis with followers and has TwitterFollowers fetch them into twitterFollowers.txt,
 * then checks lookups against that list. It also drives a user through the Twitter step: a handle
 * already stored for another user is refused, and a listed one is marked as following and moves
 * the step from 9 to 10.
 */
package galdatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The followers list, with Twitter answered by FakeApis in pages of two.
 */
class TwitterTest extends BotTestBase {

    @Test
    void followersOfEveryPageAreSavedAndMatched() throws Exception {
        fake.followers.addAll(List.of("Alice", "bob", "carol", "Dave", "erin"));
        // Five names in pages of two take three requests. The file keeps the names in order and
        // case, while the lookup ignores case, surrounding spaces and the @.
        assertTrue(TwitterFollowers.saveFollowersToFile("@galdatia"));
        assertEquals(List.of("Alice", "bob", "carol", "Dave", "erin"), Files.readAllLines(Paths.get("twitterFollowers.txt")));
        assertTrue(TwitterFollowers.isFollowerListed(" @ALICE "));
        assertFalse(TwitterFollowers.isFollowerListed("@mallory"));
    }

    @Test
    void handleThatFollowsIsMarkedAtOnceAndATakenOneIsRefused() throws Exception {
        fake.followers.add("Dave");
        TwitterFollowers.saveFollowersToFile("galdatia");
        finishedUser(6001, 0);
        UserDatabase.setTwitter(6001, "@taken");
        UserDatabase.registerUser(6002, 0, "Dave", "dave");
        UserDatabase.setStep(6002, 9);
        assertTrue(say(6002, "@taken").contains("already in use"));
        say(6002, "@dave");
        assertTrue(UserDatabase.isFollowing(6002));
        assertEquals(10, UserDatabase.getStep(6002));
    }
}
