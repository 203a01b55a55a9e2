/*
 * Appends timestamped lines to log.txt in the working directory and echoes each one to standard
 * output. cleanLogs runs forever on its own thread and once a day moves an oversized log.txt into
 * Backups/logs, so the next log call starts a new file. Each write opens the file in append mode,
 * writes one line and closes it. Any exception is swallowed, so a logging failure never reaches
 * the caller.
 */
package galdatia;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class Logger {
    
    /**
     * The size limit is in decimal megabytes.
     */
    private static int maxLogSizeMb = 3; // max size in mb
    
    public static void cleanLogs() {
        
        log("Log Clean Thread Started...");
        // 3 * 1000000 = 3,000,000 bytes.
        int maxSizeBytes = maxLogSizeMb * 1000000;
        
        while (true) { // keep running this forever
            
            File f = new File("log.txt"); // get the log file
            
            // The size is checked once per sleep. A log of exactly 3,000,000 bytes is kept, and
            // one of 3,000,001 bytes is moved.
            if ((!f.exists()) || (!f.isFile()) || (f.length() <= maxSizeBytes)) { // only back up an oversized log file
                try {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms; an interrupt only ends the wait early.
                    Thread.sleep(1000 * 60 * 60 * 24); // 24 hours
                } catch (Exception e) {}
                continue;
            }
            
            Date d = new Date();
            // Backup names get minute resolution, in the form log_yyyy_MM_dd_HH_mm.txt.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH); // create and initialize date and date format
            File logsFolder = new File("Backups/logs/");
            // mkdirs also creates the parent Backups folder when it is absent.
            if (!logsFolder.exists()) logsFolder.mkdirs();
            File logBackup = new File("Backups/logs/log_" + dateFormat.format(d) + ".txt"); // create log backup file
            
            try {
                // Moved in one rename, so a line logged meanwhile lands in the backup or in a new
                // log.txt; a failed move leaves log.txt for the next day's attempt.
                FileUtils.moveFile(f, logBackup); // move log file contents to backup
            } catch (Exception e) {}
            
            
            
            
            try {
                Thread.sleep(1000 * 60 * 60 * 24); // 24 hours
            } catch (Exception e) {}
            
        }
        
        
    }
    
    public static void logForUser(long id, String data) {
        
        try {
            File f = new File("log.txt");
            // The true flag opens the stream in append mode, so earlier lines are kept.
            FileOutputStream fos = new FileOutputStream(f, true);
            if (!f.exists()) f.createNewFile();
            
            Calendar now = Calendar.getInstance();
            int day = now.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, hence the +1.
            int month = now.get(Calendar.MONTH) + 1;
            int year = now.get(Calendar.YEAR);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            int second = now.get(Calendar.SECOND);
            
            String dayStr = String.valueOf(day);
            // Each field below 10 gets a leading zero, so 7 becomes "07" and every field has two
            // digits.
            if (day < 10) dayStr = "0" + day;
            String monthStr = String.valueOf(month);
            if (month < 10) monthStr = "0" + month;
            String hourStr = String.valueOf(hour);
            if (hour < 10) hourStr = "0" + hour;
            String minuteStr = String.valueOf(minute);
            if (minute < 10) minuteStr = "0" + minute;
            String secondStr = String.valueOf(second);
            if (second < 10) secondStr = "0" + second;
            
            
            
            // The line has the form dd-MM-yyyy @ HH:mm:ss GMT | data, ending in a newline.
            String line = dayStr + "-" + monthStr + "-" + year + " @ " + hourStr + ":" + minuteStr + ":" + secondStr + " GMT | " + data + "\n"; // add date/time prefix
            System.out.print(line);
            // getBytes() encodes with the platform default charset.
            byte[] dataToUpdate = line.getBytes();
            fos.write(dataToUpdate);
            fos.close();
        } catch (Exception e) {}
        
    }
    
    public static void log(String data) {
        
        try {
            File f = new File("log.txt");
            FileOutputStream fos = new FileOutputStream(f, true);
            if (!f.exists()) f.createNewFile();
            
            Calendar now = Calendar.getInstance();
            int day = now.get(Calendar.DAY_OF_MONTH);
            int month = now.get(Calendar.MONTH) + 1;
            int year = now.get(Calendar.YEAR);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            int second = now.get(Calendar.SECOND);
            
            String dayStr = String.valueOf(day);
            if (day < 10) dayStr = "0" + day;
            String monthStr = String.valueOf(month);
            if (month < 10) monthStr = "0" + month;
            String hourStr = String.valueOf(hour);
            if (hour < 10) hourStr = "0" + hour;
            String minuteStr = String.valueOf(minute);
            if (minute < 10) minuteStr = "0" + minute;
            String secondStr = String.valueOf(second);
            if (second < 10) secondStr = "0" + second;
            
            
            // Same layout as logForUser: dd-MM-yyyy @ HH:mm:ss GMT | data.
            String line = dayStr + "-" + monthStr + "-" + year + " @ " + hourStr + ":" + minuteStr + ":" + secondStr + " GMT | " + data + "\n"; // add date/time prefix
            System.out.print(line);
            byte[] dataToUpdate = line.getBytes();
            fos.write(dataToUpdate);
            fos.close();
        } catch (Exception e) {}
        
    }
    
}
