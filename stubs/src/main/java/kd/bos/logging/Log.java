/* Stand-in for the kd.bos platform: the logger interface. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);
}
