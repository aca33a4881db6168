// Stand-in for the host platform's resource manager: returns the given text (no translation),
// with %s placeholders filled from the arguments when there are any.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
