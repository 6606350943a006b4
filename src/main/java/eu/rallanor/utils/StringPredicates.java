package eu.rallanor.utils;

import com.google.common.base.Predicate;

/**
 * Guava predicates over strings.
 */
public final class StringPredicates {

    private StringPredicates() {
    }

    /**
     * True for a suffix the text ends with; the match is case-sensitive, so ".jpg" does not match
     * "A.JPG".
     */
    public static Predicate<String> inTheEndOf(final String text) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String suffix) {
                return text.endsWith(suffix);
            }
        };
    }
}
