/*
 * Small string helpers: a null-or-empty test that also treats the text "null" as empty, and a
 * joiner.
 */
package com.belledor.common.util;

import java.util.List;

public class StringUtil {
    public static boolean isNullOrEmpty(CharSequence charSequence) {
        if (charSequence == null) {
            return true;
        }

        if (charSequence.length() == 0) {
            return true;
        }

        // The argument's own equals is used: a String "null" matches, but a StringBuilder holding
        // "null" does not, since its equals compares identity.
        if (charSequence.equals("null")) {
            return true;
        }

        return false;
    }

    /**
     * Example: ["a", "b", "c"] with ", " gives "a, b, c"; an empty list gives "".
     */
    public static String join(List<String> strings, String separator) {
        int i = 1, size = strings.size();
        String out = "";
        for (String s : strings) {
            out += s;
            // The separator goes only between items, as i counts the items appended so far.
            if (i++ < size) {
                out += separator;
            }
        }

        return out;
    }
}
