// Stand-in for the platform interface kd.bos.logging.Log: a named logger; "{}" in a message takes the next argument.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);
}
