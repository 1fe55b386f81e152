// Stand-in for the host platform: hands out loggers; what they are given is kept in memory and can be read back.
package kd.bos.logging;

import java.util.ArrayList;
import java.util.List;

public class LogFactory {
    private static final List<String> RECORDS = new ArrayList<>();

    public static Log getLog(Class<?> owner) {
        return new Log() {
            public void error(String message) {
                RECORDS.add("error " + owner.getSimpleName() + ": " + message);
            }

            public void error(Throwable e) {
                RECORDS.add("error " + owner.getSimpleName() + ": " + e);
            }

            public void warn(String message, Throwable e) {
                RECORDS.add("warn " + owner.getSimpleName() + ": " + message + " " + e);
            }
        };
    }

    public static List<String> records() {
        return RECORDS;
    }
}
