/*
 * String keys for this package. The combined keys join KEY_KEY and another key with an underscore,
 * giving "key_warning" and "key_vip".
 */
package eu.rallanor.attributes.cr;

public class CleanRConstants {

    public static final String KEY_CODE = "OBJEKTA_SLEGSANA";
    
    public static final String WARNING_KEY = "warning";
    public static final String VIP_KEY = "vip";
    
    public static final String KEY_KEY = "key";
    public static final String KEY_WARNING_KEY = KEY_KEY + "_" + WARNING_KEY;
    public static final String KEY_VIP_KEY = KEY_KEY + "_" + VIP_KEY;
    
}
