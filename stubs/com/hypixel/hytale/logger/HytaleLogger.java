// Part of the stand-in for the game server API: a fluent logger over java.util.logging, one line per record on stderr.
package com.hypixel.hytale.logger;

import java.util.IllegalFormatException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class HytaleLogger {
    static {
        Logger root = Logger.getLogger("");
        for (var handler : root.getHandlers()) root.removeHandler(handler);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                String line = "[" + record.getLevel() + "] " + name.substring(name.lastIndexOf('.') + 1) + ": " + record.getMessage();
                return record.getThrown() == null ? line + "\n" : line + " (" + record.getThrown() + ")\n";
            }
        });
        root.addHandler(handler);
    }

    private final Logger logger;

    private HytaleLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
    }

    public Api at(Level level) { return new Api(level, null); }
    public Api atSevere() { return at(Level.SEVERE); }
    public Api atWarning() { return at(Level.WARNING); }
    public Api atInfo() { return at(Level.INFO); }
    public Api atFine() { return at(Level.FINE); }

    public final class Api {
        private final Level level;
        private final Throwable cause;

        private Api(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(level, cause);
        }

        public void log(String message) {
            LogRecord record = new LogRecord(level, message);
            record.setLoggerName(logger.getName());
            record.setThrown(cause);
            logger.log(record);
        }

        public void log(String format, Object... args) {
            if (!logger.isLoggable(level)) return;
            String message;
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                message = format + " " + java.util.Arrays.toString(args);
            }
            log(message);
        }
    }
}
