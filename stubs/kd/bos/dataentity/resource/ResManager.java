/* Stand-in for the host platform's ResManager: the stand-in has one language, so the text is returned as given. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
