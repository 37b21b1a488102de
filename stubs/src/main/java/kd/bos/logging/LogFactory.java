// Stand-in for the platform class kd.bos.logging.LogFactory: hands out loggers that write to standard error, one
// line per entry ("time LEVEL logger - message"), followed by the stack trace of an exception.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StandardErrorLog(type.getName());
    }

    private static final class StandardErrorLog implements Log {
        private final String name;

        StandardErrorLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void warn(String message) {
            write("WARN", message, null);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable error) {
            write("ERROR", message, new Object[]{error});
        }

        @Override
        public void error(Throwable error) {
            write("ERROR", String.valueOf(error), new Object[]{error});
        }

        /** Puts the arguments in the "{}" places; a Throwable left over at the end is printed with its trace. */
        private void write(String level, String format, Object[] args) {
            StringBuilder text = new StringBuilder();
            int used = 0;
            int from = 0;
            String pattern = String.valueOf(format);
            int at = pattern.indexOf("{}");
            while (at >= 0 && args != null && used < args.length) {
                text.append(pattern, from, at).append(args[used++]);
                from = at + 2;
                at = pattern.indexOf("{}", from);
            }
            text.append(pattern.substring(from));
            Throwable error = args != null && used < args.length && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " " + name + " - " + text);
                if (error != null) {
                    error.printStackTrace(System.err);
                }
            }
        }
    }
}
