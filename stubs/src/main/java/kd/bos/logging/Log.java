// Stand-in for the host platform's log: errors are printed to stderr, info is dropped.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Info messages are discarded in this stub, unlike the platform's log.
     */
    public void info(String message, Object... args) {
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + ": " + message + " " + error);
    }

    public void error(Throwable error) {
        System.err.println("ERROR " + name + ": " + error);
    }
}
