/*
 * Shared comparators for sorting files: by last-modified time, oldest first, or by name compared
 * without case by lowercasing both names in the default locale, which is read once when the class
 * loads.
 */
package eu.rallanor.utils;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public final class FileComparators
{
    private FileComparators()
    {
        
    }

    public static Comparator<File> LAST_MODIFIED_DATE = new Comparator<File>()
    {
        @Override
        public int compare(final File lhs, final File rhs)
        {
            final long date1 = lhs.lastModified();
            final long date2 = rhs.lastModified();
            // Compares explicitly instead of casting a difference to int, which could overflow; a
            // file that does not exist reports 0 and sorts first.
            return (date1 < date2 ? -1 : (date1 == date2 ? 0 : 1));
        }
    };

    private static final Locale sLocale = Locale.getDefault();

    public static Comparator<File> FILE_NAME = new Comparator<File>()
    {
        @Override
        public int compare(final File lhs, final File rhs)
        {
            return (lhs.getName().toLowerCase(sLocale).compareTo(
                    rhs.getName().toLowerCase(sLocale)));
        }
    };
}
