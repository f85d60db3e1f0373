/*
 * Formats a byte count as a size with two decimals, dividing by 1024 per unit step.
 */
package com.quareria.tinyproxy.socks5tun;

import java.util.Locale;

public class Utils {

    public static String byteToOther(long length) {
        String[] size = new String[]{"Byte", "KB", "MB", "GB", "TB", "PB"};
        int count = 0;
        float num = length;
        // A value of exactly 1024 stays "1024.00 Byte", while 1536 becomes "1.50 KB".
        while (num > 1024) {
            count++;
            if (count >= 5)
                break;
            num /= 1024;
        }
        return String.format(Locale.ENGLISH, "%.2f %s", num, size[count]);
    }

}
