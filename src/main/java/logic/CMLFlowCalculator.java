/*
 * Classifies the running operating system by matching substrings of the lower-cased os.name
 * property, which is read once when the class loads.
 */
package logic;

public class CMLFlowCalculator {
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isUNIX() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix") || OS.contains("mac");
    }
}
