package kd.tmc.ifm;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import standin.Host;

/** Drives the stand-in host as the runner does: script lines in, the view log out. */
public abstract class HostTestBase {
    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    /** Runs the lines; returns the log lines they wrote and what they showed, one string. */
    protected static String run(String... lines) {
        List<String> log = Host.log();
        // Only log lines added while these lines run are returned, so output from the seed steps
        // is left out.
        int from = log.size();
        StringBuilder shown = new StringBuilder();
        for (String line : lines) {
            String out = Host.run(line);
            // Commands that show nothing return null and add no line.
            if (out != null) {
                shown.append(out).append('\n');
            }
        }
        // Log lines come first, then the shown output, each ending in a newline.
        return String.join("\n", log.subList(from, log.size())) + "\n" + shown;
    }
}
