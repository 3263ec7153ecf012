/*
 * Small static helpers: random strings of upper-case letters and digits drawn from one shared
 * SecureRandom, and the Desktop folder under the user's home.
 */
package logic;

import java.io.File;
import java.security.SecureRandom;

public class Utilities_MVP {
    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    private static final SecureRandom random = new SecureRandom();

    // Random string of the given length, from upper-case letters and digits
    public static String getSaltString(int length) {
        StringBuilder salt = new StringBuilder();
        // Adds one character per pass, so a length of zero or less gives an empty string.
        while (salt.length() < length) {
            salt.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }

    public static File getDesktop() {
        // Only names the folder; it is not checked to exist.
        return new File(System.getProperty("user.home"), "Desktop");
    }
}
