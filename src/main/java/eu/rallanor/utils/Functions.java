package eu.rallanor.utils;

import com.google.common.base.Function;

/**
 * Guava functions shared by the sync code.
 */
public final class Functions {

    /**
     * Parses a decimal id, so "7" gives 7; a piece that is not a number throws
     * NumberFormatException.
     */
    public static final Function<String, Integer> TO_INTEGER = new Function<String, Integer>() {
        @Override
        public Integer apply(String input) {
            return Integer.valueOf(input);
        }
    };

    private Functions() {
    }

    /**
     * String.valueOf of the input, so null gives "null".
     */
    public static <T> Function<T, String> toStringFunction() {
        return new Function<T, String>() {
            @Override
            public String apply(T input) {
                return String.valueOf(input);
            }
        };
    }
}
