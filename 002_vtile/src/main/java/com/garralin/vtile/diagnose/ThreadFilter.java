/*
 * Log4j 2 plugin filter, usable in configuration as ThreadFilter, that judges each event by its
 * thread name. Names starting with the configured prefix get onMatch, and all others get
 * onMismatch.
 */
package com.garralin.vtile.diagnose;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Node;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * 按照线程名称过滤日志
 */

@Plugin(name = "ThreadFilter", category = Node.CATEGORY, elementType = Filter.ELEMENT_TYPE, printObject = true)
public class ThreadFilter  extends AbstractFilter{

	private String threadName;
    private Result onMatch;
    private Result onMisMatch;

    public ThreadFilter(String threadName,Result onMatch,Result onMisMatch){
        this.threadName=threadName;
        this.onMatch=onMatch;
        this.onMisMatch=onMisMatch;
    }
    
	// Plugin factory method
    @PluginFactory
    public static ThreadFilter createFilter(@PluginAttribute("threadName") String threadName,
                                         @PluginAttribute("onMatch") Result match,
                                         @PluginAttribute("onMismatch") Result mismatch) {
        // This check runs only when the JVM has assertions enabled.
        assert StringUtils.isNotBlank(threadName);
        // A match defaults to NEUTRAL, so later filters still decide, and a mismatch defaults to
        // DENY. For example, threadName pool-1 with no other attributes drops events from main and
        // leaves pool-1-thread-2 to other filters.
        Result onMatch = match == null ? Result.NEUTRAL : match;
        Result onMismatch = mismatch == null ? Result.DENY : mismatch;
        
        return new ThreadFilter(threadName, onMatch, onMismatch);
    }
    
	@Override
    public Result filter(LogEvent event) {
		// This is a prefix test, not equality: worker matches worker-3 but not io-worker.
		if(event.getThreadName().startsWith(threadName))
			return this.onMatch;
		else return this.onMisMatch;
    }

	/**
	 * Delegates to AbstractFilter, so this logger-level path never looks at the thread name.
	 */
	@Override
	public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {		
        return super.filter(logger, level, marker, msg, t);
    }
}
