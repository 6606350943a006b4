/*
 * Maps each recognised device error code to a short numeric string, for example "15113" to "3".
 * isError also accepts a code padded with whitespace, and getErrorValue returns "0" for a code not
 * in the map, such as "99999".
 */
package eu.rallanor.rfid.parsers;

import java.util.HashMap;

/**
 * Class holding Botek RFID codes regarding errors in reading/feeding process
 */
public class BotekRFIDErrors {
    public HashMap<String, String> errors = new HashMap<String, String>();

    public BotekRFIDErrors(){
        errors.put("15020", "2");
        errors.put("15113", "3");
        errors.put("15117", "4");
        errors.put("15118", "5");
        errors.put("15307", "6");
        errors.put("12011", "1");
    }

    public String getErrorValue(String errorCode) {
        if(isError(errorCode))
            return errors.get(errorCode);
        return "0";
    }

    public boolean isError(String errorCode){
        return errors.containsKey(errorCode) || errors.containsKey(errorCode.trim());
    }
}
