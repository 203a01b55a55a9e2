/*
 * Sends a verification code by email through the Mailgun API using the net.sargue client. It
 * reports the outcome as a boolean, so callers decide what to do on failure.
 */
package galdatia;

import net.sargue.mailgun.Configuration;
import net.sargue.mailgun.Mail;
import net.sargue.mailgun.Response;

public class Mailer {
    
    /**
     * Built once from Config values when Mailer is first used, so later changes to those values
     * are not picked up.
     */
    private static Configuration mailConfig = new Configuration().apiUrl(Config.mailApiUrl).domain(Config.mailDomain).apiKey(Config.mailApiKey).from(Config.mailFromName, Config.mailFromAddress);
    
    public static boolean sendVerificationEmail(String address, int code) {
        
        try {
            Response response = Mail.using(mailConfig).to(address).subject(Config.projectName + " Mail Verification").text("Your Verification Code is: " + code).build().send();
            // Only an OK response counts as sent; any other response is logged with its code and
            // message.
            if (response.isOk()) return true;
            else {
                Logger.log("Failed sending email. Error Code: " + response.responseCode() + ": " + response.responseMessage());
                return false;
            }
        } catch (Exception e) {
            Logger.log("Mail Send Error: " + e);
            return false;
        }
        
    }
    
    
}
