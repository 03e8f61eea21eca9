package ch.bravelin.smbjwrapper.utils;

/**
 * A collection of share helper methods.
 */
public class ShareUtils {
    /**
     * Is the SharedItem path a valid share item name? The names "." and "..", and any name holding a
     * path separator, are rejected.
     *
     * @param path Any not empty part of the share path
     * @return Is a valid share item name or not
     */
    public static boolean isValidSharedItemName(String path) {
        // A null path throws a NullPointerException here.
        if (path.contains("/") || path.contains("\\")) {
            return false;
        }
        switch (path) {
            case "/":
            case ".":
            case "..":
                return false;
        }
        return true;
    }
}
