/* Stand-in for the kd.bos platform: logs go to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        public void info(String msg, Object... args) {
            format(Level.INFO, msg, args);
        }

        public void info(String msg, Throwable t) {
            log(Level.INFO, msg, t);
        }

        public void error(String msg) {
            log(Level.SEVERE, msg, null);
        }

        public void error(String msg, Object... args) {
            format(Level.SEVERE, msg, args);
        }

        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        private void log(Level level, String msg, Throwable t) {
            logger.logp(level, logger.getName(), null, msg, t);
        }

        /** Fills the "{}" placeholders in order; a trailing Throwable left over is logged as the cause. */
        private void format(Level level, String msg, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            String text = String.valueOf(msg);
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable t = null;
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            log(level, sb.toString(), t);
        }
    }
}
