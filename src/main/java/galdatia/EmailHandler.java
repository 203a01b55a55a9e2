package galdatia;

import org.apache.commons.validator.EmailValidator;

public class EmailHandler {
    
    
    /**
     * Trims, validates, lowercases and checks uniqueness before saving. Invalid or taken addresses
     * get a message and nothing is stored.
     */
    public static void setEmail(long userId, String mail) {
        
        // steps: 6, 16
        
        mail = mail.trim(); // remove spaces
        
        EmailValidator validator = EmailValidator.getInstance();
        boolean valid = validator.isValid(mail); // validate email
        if (!valid) { // send invalid email message
            Messages.sendMailInvalid(userId, UserDatabase.getLang(userId));
            return;
        }
        
        // Lowercased before the uniqueness check and storage, so differing case maps to one stored
        // value.
        mail = mail.toLowerCase(); // lowercase the email data
        
        if (UserDatabase.isMailTaken(userId, mail)) { // email is already taken
            Messages.sendMailInUse(userId, UserDatabase.getLang(userId));
            return;
        }
        
        UserDatabase.setMail(userId, mail); // set mail to user data and continue
        
        // An address typed at step 6 waits for its code at stage 7, one typed at step 16 at stage
        // 17, when that stage is known. Otherwise the address is accepted as confirmed at once.
        int step = UserDatabase.getStep(userId);
        if ((step == 6 && FlowController.isStageId(7)) || (step == 16 && FlowController.isStageId(17))) { // email confirmation re-required
            if (step == 6) UserDatabase.setStep(userId, 7); // stage 7: not confirmed mail. Set to mail
            else UserDatabase.setStep(userId, 17); // stage 17: change confirmed mail
            FlowController.verifyEmail(userId, mail); // send new code
        }
        else {
            UserDatabase.setMailConfirmed(userId, true); // mail is confirmed
            FlowController.advanceStage(userId); // continue
        }
        
    }
    
    
    /**
     * Compares the code with this user's entry in mailCodes. Non-numeric input or no stored
     * code falls to the catch and is answered as a wrong code. A wrong guess keeps the stored
     * code, so retries work.
     */
    public static void confirmCode(long userId, String code) {
        
        // steps: 7, 17
        
        code = code.trim();
        int num = 0;
        int theCode = 0;
        
        try {
            num = Integer.parseInt(code); // try to parse the value
            theCode = Config.mailCodes.get(userId);
            
            if (num != theCode) { // check if inserted code is equal to registered value
                Logger.log("Wrong code for User " + userId + ": " + num); // log wrong code
                Messages.sendCodeInvalid(userId, UserDatabase.getLang(userId));
            }
            else {
                
                int tempStep = UserDatabase.getStep(userId); // preserve old step
                
                // Removed before the uniqueness recheck, so a user rejected there needs a new
                // code.
                Config.mailCodes.remove(userId); // remove code from system
                
                // Checked again because the address may have been taken between setEmail and
                // confirmation.
                if (UserDatabase.isMailTaken(userId, UserDatabase.getMail(userId))) { // email is already taken
                    
                    // Moves 7 back to 6 and 17 back to 16 so the user enters a new address.
                    if (tempStep == 7) UserDatabase.setStep(userId, 6); // stage 7: not confirmed mail. Set to mail
                    else if (tempStep == 17) UserDatabase.setStep(userId, 16); // stage 17: change confirmed mail
                    
                    Messages.sendMailInUse(userId, UserDatabase.getLang(userId));
                    return;
                }
                
                UserDatabase.setMailConfirmed(userId, true); // confirm registered mail
                Logger.log("Mail Code for User " + userId + " confirmed!");
                
                
                // From step 17, credits minBalance and returns to the step 15 menu instead of
                // advancing.
                if (tempStep != 17) FlowController.advanceStage(userId); // continue to next stage
                
                else { // user was in step 17, continue to step 15
                    
                    UserDatabase.addBalance(userId, Config.minBalance); // give minBalance balance for changing email
                    
                    UserDatabase.setStep(userId, 15); // return to edit wallet/email menu
                    FlowController.handleBalance(userId); // send menu
                }
                
                
            }
        } catch (Exception e) {
            Logger.log("Error Confirmation Code for User " + userId + ": " + e);
            Messages.sendCodeInvalid(userId, UserDatabase.getLang(userId)); // parse error? send wrong code message
        }
        
    }
    
}
