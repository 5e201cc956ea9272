/*
 * Returns true only when every character is an ASCII digit from 0 to 9, so an empty string counts
 * as all numbers.
 */
package com.evsania.s4h.utils;

public class StringUtils {

    public static boolean onlyNumbers(String str) {
        String numbers = "0123456789";
        // A null string throws NullPointerException at str.length().
        for (int i = 0; i < str.length(); i++) {
            if (numbers.indexOf(str.charAt(i)) == -1)
                return false;
        }
        return true;
    }
}
