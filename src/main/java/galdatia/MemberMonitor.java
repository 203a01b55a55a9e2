package galdatia;

import com.pengrad.telegrambot.model.Update;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Background checks on group, channel and Twitter status. All state is static, so the welcomed
 * list is shared by every caller and lasts for the whole process.
 */
public class MemberMonitor {
    
	/**
	 * Telegram ids of the users already welcomed. It is never trimmed, so each sender is
	 * welcomed once per process run and the list keeps growing.
	 */
	private static ArrayList<Integer> userIds = new ArrayList<>(); // users who were already welcomed
	
	
    /**
     * Greets a sender once in the chat the update came from, skipping admins and users already
     * listed. Any exception, such as a missing message or sender, is swallowed so the listener
     * keeps running.
     */
    public static void welcomeNewUser(Update update) {
    	
    	if (Config.airdropEnded) return; // no messages when airdrop's closed 
    	
    	try { // welcome new users in group
    			if ((Config.welcomeEnabled) && (!BotHandler.isAdmin(update.message().from().id())) && (!isRecentUser(update.message().from().id()))) {
    			
    				// Recorded before the send, so a failed send still counts as welcomed and is
    				// not retried.
    				userIds.add(update.message().from().id()); // add user to recent users
    				
    				String name = update.message().from().firstName();
                
                	// A missing last name throws here and is ignored, leaving just the first name.
                	try { // try to add last name
                		String lastName = update.message().from().lastName();
                    	if (!lastName.equals("null")) name = name + " " + lastName;
                	}
                	catch (Exception e) {}
                
                	// prepare welcome message
                	String text1 = "Hello " + name + "!";
    				String text2 = "Welcome to the " + Config.groupName + " Telegram Group!";
    				String text3 = "If you want to join the AirDrop, please contact our bot @" + Config.botName; // prepare message
    				
                	MenuSender.sendTextMessage(BotHandler.bot, update.message().chat().id(), text1 + "\n" + text2 + "\n\n" + text3); // send reply
                
            	}
    	} catch (Exception e) {}
    }
    
    
    /**
     * Linear scan over every welcomed id.
     */
    public static boolean isRecentUser(int id) {
    	for (int user : userIds) {
    		if (user == id) return true;
    	}
    	return false;    	
    }
    
    
    
    
    /**
     * Runs forever on its own thread. Each pass waits 50 s, walks all active users, then waits
     * cooldownMinutes. It returns for good once broadcastMode is set, which the shutdown hook
     * does.
     */
    public static void checkLeftUsers() {
    	
    	Logger.log("Starting checkLeft Thread...");
    	
    	while (true) { // run loop
    		
    		try {
    			Thread.sleep(50000); // wait some time before starting the job
    		} catch (Exception e) {}
    		
    		if (Config.airdropEnded) continue; // skip run when airdrop is closed
    		
        	Logger.log("Checking all Active Users...");
    		ArrayList<Long> idList = UserDatabase.getActiveUserIds(); // get all active bot users
        	int doneCount = 0;
        	int expectedDone = idList.size();
        	int recentGroupLeft = 0;
        	int recentChannelLeft = 0;
        	int recentBothLeft = 0;
	    	
            	// start checking each user
            	for (Iterator<Long> iterator = idList.iterator(); iterator.hasNext();) {
            		
            		// A break ends only this pass; the summary is still logged and the cooldown
            		// still applies.
            		if (Config.airdropEnded) break; // stop loop when airdrop's closed
            		if (Config.broadcastMode) {
            			Logger.log("Closing User Presence Thread Check...");
            			return;
            		}
            		
            		
            		// Per-user failures are swallowed so one bad user cannot end the pass. Such
            		// users are not counted and skip the 10 ms pause.
            		try { // prevent breaking the loop
            			
            			long userId = iterator.next();
            			
            			
            			// The both-left case is tested first. Otherwise a user missing from both
            			// would only be handled as having left the group.
            			if ((FlowController.isStageId(5)) && (!BotHandler.isGroupMember(userId)) && (!BotHandler.isChannelMember(userId))) { // user has not joined group and channel
                        	
                        		MessageHandler.handleGroupOrChannel(userId, "group"); // reset user stage to "group"
                            	UserDatabase.setInChannel(userId, false); // remove user from channel members
                            	
                            	// send message
                        		MenuSender.sendJoinBothMenu(BotHandler.bot, userId, Lang.getString("left_message", UserDatabase.getLang(userId))); // ask user to join group and channel
                            	
                            	recentBothLeft++; // counter
                                Logger.log("User " + userId + " left both group and channel!");
                            		
                        	}
            			
            			
            			else if ((FlowController.isStageId(3) || FlowController.isStageId(5)) && (!BotHandler.isGroupMember(userId))) { // user has left group
                        	
                        		MessageHandler.handleGroupOrChannel(userId, "group"); // reset user stage to "group"
                            	
                            	// send message
                        		MenuSender.sendJoinGroupMenu(BotHandler.bot, userId, Lang.getString("left_message", UserDatabase.getLang(userId))); // ask user to join group
                                
                            	recentGroupLeft++; // counter
                                Logger.log("User " + userId + " is not in group!");
                            
                        	}
            			
                        
                        else if (((FlowController.isStageId(4)) || (FlowController.isStageId(5))) && (!BotHandler.isChannelMember(userId))) { // user has left channel
                        	
                        	// start checking
                        	MessageHandler.handleGroupOrChannel(userId, "channel"); // reset user stage to "channel"
                        	
                        	// send message
                        	MenuSender.sendJoinChannelMenu(BotHandler.bot, userId, Lang.getString("left_message", UserDatabase.getLang(userId))); // ask user to join channel
                        	
                        	recentChannelLeft++; // counter
                            Logger.log("User " + userId + " is not in channel!");
                        	
                        }
            			
            			
            			// Counts only users handled without an exception, so the final count can
            			// end below expectedDone.
            			doneCount++;
            			if (doneCount % 1000 == 0) {
                    		Logger.log("User Presence in Group: Verified " + doneCount + " of " + expectedDone + " users."); // progress every 1000 users
                    	}
            			
                    	// Paces the checks: 1000 users add at least 10 s to a pass.
                    	Thread.sleep(10);
            			
            		} catch (Exception e) {}
            		
            	}
            	Logger.log("===> USER PRESENCE IN GROUP CHECK COMPLETED!\n\nFound " + recentGroupLeft + " new users not in group.\nFound " + recentChannelLeft + " new users not in channel.\nFound " + recentBothLeft + " new users not in channel and not in group.");
            	
            	try { // wait before running again
					// Minutes to milliseconds, e.g. 5 gives 300000 ms.
					Thread.sleep(Config.cooldownMinutes * 60000);
				} catch (Exception e) {}
            	
            
    	}
		
    }
    
    
    /**
     * Runs forever, crediting or debiting bonusAmount when a user's follow state flips. An
     * exception anywhere in a pass ends the pass, and the cooldown still applies.
     */
    public static void checkTwitterFollowers() {
        	
    	Logger.log("Starting checkTwitter Thread...");
   
    	while (true) { // run loop
    		
    		try {
    			
    			
    			boolean done = TwitterFollowers.saveFollowersToFile(Config.twitterHandle); // get twitter followers
    			
        		if (done) {
        			
        			// Reads the file written by saveFollowersToFile; the split expects one handle
        			// per line.
        			String content = new String(Files.readAllBytes(Paths.get(TwitterFollowers.FOLLOWERS_FILE)));                      
            		String followers [] = content.split("\n");
            		
            		
            		ArrayList<String[]> pairs = UserDatabase.getTwitterIdNamePairs(); // get the list of users and twitter handles from db
            		
            		for (Iterator<String[]> iterator = pairs.iterator(); iterator.hasNext();) {
            			
            			try {
            				
            				// Each row is [user id as text, Twitter handle].
            				String[] pair = iterator.next();
                			long id = Long.parseLong(pair[0]);
                			String handle = pair[1];
                			
                			
                			// Users with no handle are marked not following, with no balance
                			// change.
                			if (handle.equals("none")) {
                				UserDatabase.setFollowing(id, false);
                				continue;
                			}
                			else {
                			 
                			
                				boolean found = false; 
                				for (String follower:followers) {
                					// Ignores "@", case and surrounding spaces on both sides, so
                					// "@Foo " matches "foo". Cost is users times followers per
                					// pass.
                					if (follower.replace("@", "").toLowerCase().trim().equals(handle.replace("@", "").toLowerCase().trim())) {
                						found = true;
                						break;
                					}
                				}
                				
                				
                				// Balance changes only when the stored flag flips, so repeated
                				// passes never pay or deduct twice.
                				if (!found) { // follower is not anymore following
                					boolean followed = UserDatabase.isFollowing(id); // see if follower used to be following
                					
                					if (followed) {
                						double balance = UserDatabase.getBalance(id);
                						double newBalance = balance - Config.bonusAmount;
                						// Deducts only if the result stays non-negative. With
                						// balance 3 and bonus 5 the balance stays 3, but the flag
                						// is still cleared.
                						if (newBalance >= 0) UserDatabase.setBalance(id, newBalance); // deduct bonus balance
                						UserDatabase.setFollowing(id, false);
                						String text = "<b>BOT detected that you are not following twitter!</b>\n\nFollow our twitter profile in order to get the airdrop tokens!";
                						text += "\n\nMake sure you are using this account: " + UserDatabase.getTwitter(id); // generate message and send
            							MenuSender.sendTwitterMenu(BotHandler.bot, id, text);
                					}
                					continue;
                					
                				}
                				else { // follower is in following list
                					boolean followed = UserDatabase.isFollowing(id); // see if follower used to be following
                					
                					if (!followed) { // user has just started following twitter
                						double balance = UserDatabase.getBalance(id);
                						double newBalance = balance + Config.bonusAmount;
                						UserDatabase.setBalance(id, newBalance); // increase user's balance
                						UserDatabase.setFollowing(id, true); // change status in db
                						
                					}
                					
                					continue;
                					
                				}
                				
                			}
            			} catch (Exception e) {}
            			
            		}
            		
        		}
        		
        		else Logger.log("Error refreshing followers!!");
        		
        		
	        	Thread.sleep(Config.cooldownMinutes * 60000);
    			
    		} catch (Exception e) {
    			Logger.log("Exception in Thread checkTwitter: " + e);
    			try {
    				Thread.sleep(Config.cooldownMinutes * 60000);
    			} catch (Exception ex) {}
    		}
        	
            
    	}

    }
    
    
    
}
