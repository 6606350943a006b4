/*
 * Converts a coordinate in degrees and decimal minutes to decimal degrees, returning the input
 * unchanged when it is too short or fails to parse.
 */
package eu.rallanor.utils;

public class DDMToDD {

    public static String convert(String value) {
        // Trims surrounding whitespace, then reads the first two digits as degrees:
        // "5630.0" gives 56 + 30.0/60 = 56.5.
        String trimmed = value.trim();

        if (trimmed.length() < 2) {
            return value;
        }

        try {
            String degreesPart = trimmed.substring(0, 2);
            // With exactly two characters the minutes part is empty, parseDouble throws, and the
            // untrimmed input is returned.
            double minutes = Double.parseDouble(trimmed.substring(2));
            double degrees = Double.parseDouble(degreesPart) + minutes * (1.0 / 60);
            return Double.toString(degrees);
        } catch (Exception e) {
            return value;
        }
    }
}
