/*
 * Picks an avatar colour for an integer id and builds one- to two-letter initials from a contact
 * name. Ids from 0 to 7 index the eight-entry palette directly. Other ids are hashed with MD5, and
 * one digest byte is mapped onto the palette.
 */
package at.teltetia.android.util;

import java.security.MessageDigest;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class AvatarIconUtils {

    /**
     * Eight colour ints; getColorForId returns one of them, indexed by getColorIndex.
     */
    private static int[] arrColors = new int[] {
            -6845836,
            -1743531,
            -609448,
            -5914576,
            -16740995,
            -357299,
            -12350037,
            -4219905
    };

    public static int getColorIndex(int value) {
        // Values from 0 to 7 skip hashing and are returned as the index unchanged.
        if (value < 0 || value >= arrColors.length) {
            try {
                String hexValue = value >= 0 ?
                        String.format(Locale.US, "%d", value) :
                        String.format(Locale.US, "%d", value);

                if (hexValue.length() > 15) {
                    hexValue = hexValue.substring(0, 15);
                }
                byte[] result = MessageDigest.getInstance("MD5").digest(hexValue.getBytes());

                // Pick a digest byte chosen by the value and map it onto the palette
                int result_index = Math.abs(value % 16);
                int subvalue = result[result_index];
                // Java bytes are signed; adding 256 turns -1..-128 into 255..128 before the modulo
                // by 8.
                subvalue = subvalue < 0 ? (subvalue + 256) : subvalue;
                subvalue = Math.abs(subvalue) % (arrColors.length);
                return subvalue;
            } catch (Exception e) {
                e.printStackTrace();

                // Fallback
                return value % (arrColors.length);
            }
        }

        return value;
    }

    public static int getColorForId(int id) {
        return arrColors[getColorIndex(id)];
    }


    public static String getContactInitials(String contactName) {

        String initials = "";
        try {
            // Strip apostrophes and parentheses before splitting into words
            String cleanedName = contactName.replaceAll("'", "");
            cleanedName = cleanedName.replaceAll("[()]", "");
            // Splitting on single spaces takes letters from the first two words only, so "Anna
            // Maria Lee" gives "AM".
            String arr[] = cleanedName.split(" ");
            if (arr.length > 1) {
                // first + last
                initials = arr[0].substring(0, 1) + arr[1].substring(0, 1);
                initials = initials.toUpperCase();
                // Names containing digits get no initials
                if (initials.matches(".*[0-9].*")) initials = "";
            } else if (cleanedName.length() >= 2 && (!cleanedName.matches(".*[0-9].*"))) {
                // first 2 letters
                initials = cleanedName.substring(0, 2);
                // A single word of two or more characters with no digits gives its first two
                // characters, so "anna" becomes "AN"; accents are stripped only in this branch.
                initials = initials.toUpperCase();
                // remove diacritics
                initials = StringUtils.stripAccents(initials);
            }

        } catch (Exception ex) {
            // A null name, or an empty word from a leading or doubled space, throws here and
            // leaves initials as "".
            ex.printStackTrace();
        }
        return initials;
    }

}
