/*
 * Process-wide profiling switch for callers to check through isProfilingEnabled; enableProfiling
 * flips it and logs the new state.
 */
package com.garralin.vtile.diagnose;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 性能跟踪开关
 */
public class ProfilingUtil {
	private static Logger logger = LoggerFactory.getLogger(ProfilingUtil.class);
	
	private static boolean bProfilingEnable=false;
	public static boolean isProfilingEnabled(){
		return bProfilingEnable;
	}
	public static void enableProfiling(boolean bOpen){
		bProfilingEnable=bOpen;
		logger.info("profiling is"+(bOpen?"open":"closed"));
	}
	
	
}
