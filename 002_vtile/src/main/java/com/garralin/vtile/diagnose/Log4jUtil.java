/*
 * Holds global diagnose and show-SQL switches and builds the Log4j 2 configuration in code instead
 * of from a file. init2 assembles one pattern layout shared by three appenders: the console, a
 * general rolling file, and a diagnose file that takes only events carrying the DIAGNOSE marker.
 * It attaches all three to the root logger, installs the result, then raises the level of specific
 * noisy loggers to ERROR. MARKER_DIAG is the SLF4J marker callers use to tag diagnose messages.
 */
package com.garralin.vtile.diagnose;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.FilterComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Log4jUtil {
	/**
	 * Its name must match the marker attribute of the MarkerFilter in init2, or diagnose events
	 * stop reaching diagnose.log.
	 */
	public static final Marker MARKER_DIAG = MarkerFactory.getMarker("DIAGNOSE");
	
	
	private static boolean bDiagnoseEnable=false;

	public static boolean isDiagnoseEnable()
	{
		return bDiagnoseEnable;
	}
	
	public static void enableDiagnose(boolean bOpen)
	{
		bDiagnoseEnable=bOpen;
	}
	
	private static boolean bShowSql=false;
	
	public static boolean isShowSql()
	{
		return bShowSql;
	}
	
	public static void setShowSql(boolean showSql) {
		Log4jUtil.bShowSql = showSql;
	}

	public static void getPid(){}

	public static void init2()
	{
		// Calling init2 also turns the diagnose switch on.
		bDiagnoseEnable=true;
		
		// build the log4j configuration programmatically
		ConfigurationBuilder< BuiltConfiguration > builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setStatusLevel(Level.INFO);
		builder.setConfigurationName("RollingBuilder");
		// %pid adds the process id; this one layout object is added to all three appenders.
		LayoutComponentBuilder layoutBuilder = builder.newLayout("PatternLayout")
		        .addAttribute("pattern", "%d %-5level #%pid[%t] %c{2}..%M - %msg%n%throwable");
		
		// create a console appender
		AppenderComponentBuilder appenderBuilder = builder.newAppender("Stdout", "CONSOLE")
		     .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
		appenderBuilder.add(layoutBuilder);
		builder.add( appenderBuilder );
		
		// Shared by both file appenders: a file rolls over daily at midnight (cron fields second,
		// minute, hour) or once it reaches 100 MB, whichever comes first.
		ComponentBuilder triggeringPolicy = builder.newComponent("Policies")
			        .addComponent(builder.newComponent("CronTriggeringPolicy").addAttribute("schedule", "0 0 0 * * ?"))
			        .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "100M"));
		
		
		//create a rolling file appender
		FilterComponentBuilder filterBuilder = builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY).addAttribute("level", Level.INFO);
		appenderBuilder = builder.newAppender("rolling", "RollingFile")
		    .addAttribute("fileName", "logs/rolling.log")
		    .addAttribute("filePattern", "logs/archive/rolling-%d{MM-dd-yy}.log.gz")
		    .addAttribute("immediateFlush", "true")
		    .add(layoutBuilder)
		    .add(filterBuilder)
	        .addComponent(triggeringPolicy);
		builder.add(appenderBuilder);
		
		
		//create another rolling appender
		FilterComponentBuilder markFilterBuilder = builder.newFilter("MarkerFilter", Filter.Result.ACCEPT, Filter.Result.DENY).addAttribute("marker", "DIAGNOSE");
		// %i in the pattern numbers the archives, so several size-triggered rollovers on one day
		// produce separate files.
		appenderBuilder = builder.newAppender("diagnoseRoll", "RollingRandomAccessFile")
				.addAttribute("fileName", "logs/diagnose.log")
				.addAttribute("filePattern", "logs/archive/diagnose-%d{yyyy-MM-dd}_%i.log.gz")
				.add(layoutBuilder)
				.add(markFilterBuilder)
				.addComponent(triggeringPolicy);
		builder.add(appenderBuilder);
		
		
		 // The root logger starts at DEBUG, but setRootLevel below replaces that with INFO after
		 // initialization.
		 RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.DEBUG);
	     rootLogger.add(builder.newAppenderRef("rolling"));
	     rootLogger.add(builder.newAppenderRef("diagnoseRoll"));
	     rootLogger.add( builder.newAppenderRef("Stdout") );
	     builder.add(rootLogger);
	     
	     Configuration config=builder.build();
	     Configurator.initialize(config);
	     
	     Configurator.setRootLevel(Level.INFO);
	     
	     Map<String, Level> loggerLevels = new HashMap<>();
	     loggerLevels.put("io.netty.handler.logging.LoggingHandler", Level.ERROR);
	     // Only these two loggers are raised to ERROR; all others keep the INFO root level.
	     loggerLevels.put("com.garralin.atlas.data.vector.gwvector.dao", Level.ERROR);	
		 Configurator.setLevel(loggerLevels);
		
		
		System.out.println("log4j initialized.");
	}
}
