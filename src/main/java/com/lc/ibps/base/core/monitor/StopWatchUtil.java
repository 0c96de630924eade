/*
 * Times named sections of work on the current thread and logs the summary at a chosen level.
 * initAndStart creates a watch, files it under a name in a per-thread map and starts its first
 * task. stopAndPrint must later run on the same thread with the same name: it takes the watch out
 * of the map, stops it and logs its short summary. Because each thread has its own map, equal
 * names on different threads never collide.
 */
package com.lc.ibps.base.core.monitor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/**
 * @Description:时间监控, 按名称保存在当前线程
 */
public class StopWatchUtil {
    private static final Logger logger = LoggerFactory.getLogger(StopWatchUtil.class);

    /**
     * Per-thread map from caller-chosen name to running watch; entries live only between
     * initAndStart and stopAndPrint.
     */
    private static final ThreadLocal<Map<String, LevelStopWatch>> WATCHES = ThreadLocal.withInitial(HashMap::new);

    /**
     * Spring StopWatch that also remembers which log level its summary is written at.
     */
    private static class LevelStopWatch extends StopWatch {
        private final Level level;

        LevelStopWatch(String id, Level level) {
            super(id);
            this.level = level;
        }
    }

    /**
     * Starting again under a name that is already running replaces the earlier watch, which is
     * then never stopped or logged.
     */
    public static void initAndStart(String id, Level level, String name, String task) {
        LevelStopWatch stopWatch = new LevelStopWatch(id, level);
        WATCHES.get().put(name, stopWatch);
        stopWatch.start(task);
    }

    public static void stopAndPrint(String name) {
        // remove rather than get, so a finished watch does not stay in the thread's map, and a
        // second call for the same name does nothing.
        LevelStopWatch stopWatch = WATCHES.get().remove(name);
        if (stopWatch == null) {
            return;
        }
        stopWatch.stop();
        String message = stopWatch.shortSummary();
        // The level must not be null, because a switch on a null enum throws NullPointerException;
        // TRACE falls to the default branch.
        switch (stopWatch.level) {
            case ERROR:
                logger.error(message);
                break;
            case WARN:
                logger.warn(message);
                break;
            case INFO:
                logger.info(message);
                break;
            case DEBUG:
                logger.debug(message);
                break;
            default:
                logger.trace(message);
        }
    }
}
