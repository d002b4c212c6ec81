/* Stand-in for the host platform's HRImageUrlUtil: the stand-in serves images from its own origin, so a path is its full url. */
package kd.hr.hbp.common.util;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        return path;
    }
}
