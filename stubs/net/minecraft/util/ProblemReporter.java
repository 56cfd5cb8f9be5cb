// Stand-in for Minecraft's ProblemReporter: collects problems met while saving and logs them when closed.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

public interface ProblemReporter {
    void report(String problem);

    /** Names what is being saved (e.g. a player). */
    interface PathElement { String get(); }

    final class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final PathElement path;
        private final Logger logger;
        private final List<String> problems = new ArrayList<>();

        public ScopedCollector(PathElement path, Logger logger) {
            this.path = path;
            this.logger = logger;
        }

        @Override public void report(String problem) { problems.add(problem); }

        @Override public void close() {
            if (!problems.isEmpty()) logger.warn("Problems while saving {}: {}", path.get(), problems);
        }
    }
}
