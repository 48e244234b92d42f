// Stand-in for the host platform: the logger interface the code writes to.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
