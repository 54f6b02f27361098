package nz.co.jsalibrary.android.util;

/**
 * Replacement of the jsalibrary helper (no registry serves it): file paths.
 */
public class JSAFileUtil {

    /**
     * Joins the parts with "/", without doubling separators: ("/a/", "b", "c.png") gives "/a/b/c.png".
     */
    public static String buildPath(String... parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            if (path.length() > 0) {
                boolean endsWithSeparator = path.charAt(path.length() - 1) == '/';
                boolean startsWithSeparator = part.startsWith("/");
                if (endsWithSeparator && startsWithSeparator) {
                    part = part.substring(1);
                } else if (!endsWithSeparator && !startsWithSeparator) {
                    path.append('/');
                }
            }
            path.append(part);
        }
        return path.toString();
    }
}
