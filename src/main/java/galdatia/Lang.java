/*
 * Keeps eight static string tables, one per language code, all filled from lang/<code>.txt by
 * loadLanguages. getString then picks a table by code and looks the key up in it. The tables stay
 * empty until loadLanguages runs, so any lookup made before then returns null. A key absent from
 * the chosen table also returns null; there is no fallback to English for a single key.
 */
package galdatia;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Lang {
    
    /**
     * Not private, unlike the others, and also used by getString as the table for unknown codes.
     */
    static Map<String, String> englishStrings = new HashMap<>();
    private static Map<String, String> chineseStrings = new HashMap<>();
    private static Map<String, String> koreanStrings = new HashMap<>();
    private static Map<String, String> spanishStrings = new HashMap<>();
    private static Map<String, String> germanStrings = new HashMap<>();
    private static Map<String, String> italianStrings = new HashMap<>();
    private static Map<String, String> frenchStrings = new HashMap<>();
    private static Map<String, String> russianStrings = new HashMap<>();
    
    /**
     * Fills every language's table from lang/<code>.txt.
     */
    public static void loadLanguages() {
        loadLanguage("EN", englishStrings);
        loadLanguage("CH", chineseStrings);
        loadLanguage("KO", koreanStrings);
        loadLanguage("SPA", spanishStrings);
        loadLanguage("DE", germanStrings);
        loadLanguage("IT", italianStrings);
        loadLanguage("FR", frenchStrings);
        loadLanguage("RU", russianStrings);
    }
    
    
    
    
    public static String getString(String key, String lang) {
    	
    	// A null lang makes the string switch throw NullPointerException rather than reach the
    	// fallback.
    	switch (lang) {
		case "EN":
			return englishStrings.get(key);
		case "CH":
			return chineseStrings.get(key);
		case "KO":
			return koreanStrings.get(key);
		case "SPA":
			return spanishStrings.get(key);
		case "DE":
			return germanStrings.get(key);
		case "IT":
			return italianStrings.get(key);
		case "FR":
			return frenchStrings.get(key);
		case "RU":
			return russianStrings.get(key);
		}
    	
    	// Any code outside the eight cases, for example "PT", falls back to the English table.
    	return englishStrings.get(key);
    	
    }
    
    
    public static void loadLanguage(String langName, Map<String, String> theMap) {
        
        try {
            FileInputStream fis = new FileInputStream("lang/" + langName + ".txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8")); // open file
            String line;
            int lineNumber = 0;
            
            while ((line = br.readLine()) != null) { // keep reading the file while there's data
                
                lineNumber++;
                
                // Lines starting with # are skipped. An empty line, like any other line without
                // "=", "{" and "}", is logged below and the load goes on.
                if (line.startsWith("#")) continue;
                
                // An unreadable line is only logged, so one bad line never stops the rest of the
                // file from loading.
                try {
                    // The key is everything before the first "=", untrimmed, so "hello = {Hi}"
                    // stores the key "hello " with its trailing space.
                    String varname = line.substring(0, line.indexOf("="));
                    // The value is the text between the first "{" and the first "}", so
                    // "hello=x{Hi}y" gives "Hi". A line missing "=" or "}" makes substring throw.
                    String value = line.substring(line.indexOf("{") + 1, line.indexOf("}"));
                    // A key that appears twice keeps the value from the later line.
                    theMap.put(varname, value); // send to map
                } catch (Exception e) {Logger.log("Error reading " + langName + " on line " + lineNumber + ": " + e);} // can't read value
                
            }
            br.close(); // close file
            
        } catch (Exception e) {Logger.log("Failed to Read Lang data: " + e);} // couldn't load file
        
    }
    
}
