/*
 * Persists bot settings and a day counter in small text files, backs up users.db, and stops the
 * airdrop at a token limit. Settings and the day use one line per key in the form KEY={value}.
 * loadConfig and loadDay read those lines into Config or a return value, and saveConfig and
 * saveDay rewrite the whole file in that form. The backup and watcher methods loop forever or
 * until their stop condition, blocking the calling thread.
 */
package galdatia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class Storage {

	//Files Management
	public static void loadConfig() {
		// Each line is matched by key, and its value is the text between the first '{' and the
		// first '}'. A missing file is logged and leaves Config unchanged.
		try {
			 	@SuppressWarnings("resource")
				FileInputStream fis = new FileInputStream("data.cfg"); //data for the bot
				BufferedReader buff = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			    String line;
			    
			    while ((line = buff.readLine()) != null) {
			    	// "0" sets airdropEnded false and any other value sets it true; saveConfig
			    	// writes it back as 1 or 0.
			    	if (line.contains("IS_ENDED={")) {
			    		String section;
			    		int first = line.indexOf("{");
				        int last = line.indexOf("}");    
				        section = line.substring(first + 1, last);
				        section = section.replace(" ", "");
				        if (section.equals("0")) {
				        	//Airdrop IN PRORGESS!
				        	Config.airdropEnded = false;
				        }else {
				        	Config.airdropEnded = true;
				        }
			    	}else if (line.contains("WELCOME_MESSAGE={")) {
			    		String section;
			    		int first = line.indexOf("{");
				        int last = line.indexOf("}");    
				        section = line.substring(first + 1, last);
				        section = section.replace(" ", "");
				        if (section.equals("0")) {
				        	//Welcome DISABLED!
				        	Config.welcomeEnabled = false;
				        }else {
				        	Config.welcomeEnabled = true;
				        }
			    	}else if (line.contains("MAX_ALL_TOKENS={")) {
			    		String section;
			    		int first = line.indexOf("{");
				        int last = line.indexOf("}");    
				        section = line.substring(first + 1, last);
				        try {
				        	// A value that fails to parse sets -1, which watchTokenLimit treats as
				        	// no limit.
				        	Config.maxAllTokens = Double.parseDouble(section);
				        }catch(Exception ex) {
				    		Logger.log("Failed to load MAX_ALL_TOKENS: " + ex);
				    		Config.maxAllTokens = -1;
				    	}
			    	}
			    }
			    buff.close();
			    
		}catch(Exception ex) {
			Logger.log("Failed to Load data.cfg: " + ex);
		}
	}
	
	public static void saveConfig() {
		File configFile = new File("data.cfg");
		try {
			PrintWriter writer = new PrintWriter(configFile, "UTF-8");
			
			// Booleans are written as 1 or 0 and the token limit as a double, for example -1.0,
			// which loadConfig parses back.
			writer.println("IS_ENDED={" + (Config.airdropEnded ? 1 : 0) + "}");
			writer.println("WELCOME_MESSAGE={" + (Config.welcomeEnabled ? 1 : 0) + "}");
			writer.println("MAX_ALL_TOKENS={" + Config.maxAllTokens + "}");
			
			writer.close();
		}catch(Exception ex) {
			Logger.log("Failed to Write data.cfg: " + ex);
		}
	}
	
	/**
	 * Waits two minutes, sends users.db to the first admin id, then sleeps five hours, so sends
	 * are about five hours and two minutes apart. On failure it still waits five hours before the
	 * next round.
	 */
	public static void startBackupThread() { 
        Logger.log("Backup Thread Started...");
        while(true) {
        	// Short pause before each backup
    		try {
    			Thread.sleep(120*1000);
    		}catch(Exception ex) {}
    		
            try {
            	File usersDB = new File("users.db");
                MenuSender.sendBackupDocument(BotHandler.bot, Config.adminIds[0], usersDB);
                Logger.log("Backup Thread Completed.");
                Thread.sleep(5*60*60*1000);     // 5 hours
            } catch(Exception ex) {
                Logger.log("Errore Sleep Thread Backup: " + ex);
                try {
            		Thread.sleep(5*60*60*1000); //5H
            	}catch(InterruptedException e) {}
            }
        }
    }
	
	public static void startDiskBackupThread() { 
        Logger.log("Backup Thread on Disk Started...");
        
        while(true) {
            try {
            //Copy users.db into the Backups folder
            File src = new File("users.db");
            
            File fol = new File("Backups");
            if (!fol.exists()){
                fol.mkdir();
            }
            Date date = new Date();
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
            // The copy is named by the minute and given a .cfg extension. One copy is made as soon
            // as the loop starts and then one every two hours.
            String newFileName = "Backups/data_back_"+s.format(date)+".cfg";
            File dest = new File(newFileName);
            FileUtils.copyFile(src, dest);
            Thread.sleep(2*60*60*1000);     // 2 hours
        	}catch(Exception ex) {
                Logger.log("Error while backing up users.db: " + ex);
                try {
                    Thread.sleep(2*60*60*1000); // 2 hours
                }catch(InterruptedException e) {}
            }
        }
    }
	
	/**
	 * Returns the value of the first DAY={n} line, or -1 when the file is missing, holds no such
	 * line, or the value is not an integer.
	 */
	public static int loadDay() {
		try {
			 	@SuppressWarnings("resource")
				FileInputStream fis = new FileInputStream("day.cfg"); //data for the bot
				BufferedReader buff = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			    String line;
			    
			    while ((line = buff.readLine()) != null) {
			    	if (line.contains("DAY={")) {
			    		String section;
			    		int first = line.indexOf("{");
				        int last = line.indexOf("}");    
				        section = line.substring(first + 1, last);
				
				        int day = Integer.parseInt(section);
				        fis.close();
				        return day;				        
			    	}
			    }
			    
			    fis.close();
			    return -1;
			    
		}catch(Exception ex) {
			Logger.log("Failed to Load day.cfg: " + ex);
		}
		return -1;
	}
	
	public static void saveDay(int day) {
		File configFile = new File("day.cfg");
		try {
			PrintWriter writer = new PrintWriter(configFile, "UTF-8");
			writer.println("DAY={" + day + "}");
			writer.close();
		}catch(Exception ex) {
			Logger.log("Failed to Write day.cfg: " + ex);
		}
	}
	
	//Token Limit Watcher
	public static void watchTokenLimit() {
		// Polls every 5 seconds. With the limit at -1 each round takes about 20 seconds, otherwise
		// about 10.
		while(true) {
			try {
				Thread.sleep(5000);
				if (Config.maxAllTokens == -1) {
					//disabled
					Thread.sleep(15000);
				}else {
					double totalTokens = UserDatabase.calculateTotalReward();
					// On reaching the limit it ends the airdrop, saves the settings and notifies
					// every admin. It then sets the in-memory limit to -1, so a restarted airdrop
					// ignores it, and returns.
					if (Config.maxAllTokens != -1 && totalTokens >= Config.maxAllTokens) {
						Config.airdropEnded = true;
						Storage.saveConfig();
						for (long adminId : Config.adminIds) {
							String text = "<b>AIRDROP STOPPED!!</b>\n\nReached max limit of " + Config.maxAllTokens + " Tokens!\n\n"
										+ "If you decide to start the AirDrop again the limit will be ignored.\n\nContact the developer to get the limit increased.";
							MenuSender.sendAdminMenu(BotHandler.bot, adminId, text);
						}
						Config.maxAllTokens = -1;
						break;
					}
					Thread.sleep(5000);
				}				
			}catch(Exception ex) {}
		}
	}
}
