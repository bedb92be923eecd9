package com.pspdfkit.framework.utilities;

public final class StringUtils {

    /**
     * Joins the parts that are neither null nor empty with the separator.
     */
    public static String join(String separator, String... parts) {
        final StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(part);
        }
        return joined.toString();
    }
}
