/*
 * Installs one handler on the org.mapsforge logger when the class loads. Each loggable record then
 * goes to the consumer that setLogger last set, as the logger name and the unformatted message.
 */
package logging;

import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Forwards what mapsforge logs through java.util.logging to one sink. */
public final class LogSink {
    // held here: java.util.logging keeps loggers only weakly
    private static final Logger mapsforge = Logger.getLogger("org.mapsforge");
    private static volatile Consumer<String> sink;

    static {
        mapsforge.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Read once so that a concurrent setLogger(null) cannot clear it between the check
                // and the call; with no sink, records are dropped.
                Consumer<String> s = sink;
                if (s != null && isLoggable(record))
                    s.accept(record.getLoggerName() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void setLogger(Consumer<String> logger) {
        sink = logger;
    }
}
