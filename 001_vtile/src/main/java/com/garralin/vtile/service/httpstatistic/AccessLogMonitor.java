/*
 * Periodically reads HTTP access-log files from a directory, turns each line into an AccessLogPO
 * for HttpStatisticIndices, and then archives or deletes the files. setLogMonitorOn applies the
 * JSON options to static settings and starts the monitor on a daemon thread. Each cycle sleeps,
 * then calls statisticLogs (collect, parse, flush, archive or delete) and then commitStatisData,
 * which publishes the accumulated statistics through the client's node manager. The interval and
 * the archive and delete flags are static, so the last parsed options apply to every monitor in
 * the process.
 */
package com.garralin.vtile.service.httpstatistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.statislog.StatisticsLog;
import com.garralin.vtile.service.client.Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogMonitor implements Runnable {
    
	private static Logger Log = LoggerFactory.getLogger(AccessLogMonitor.class);
	
    /**
     * Static settings shared by all monitors, changed only by parseOptions; the interval is in
     * seconds.
     */
    private static int INTERVAL_SECONDS = 3600; // 默认3600秒 1小时
    private static boolean DELETE_LOGFILE_AFTER_USE = true; // 默认删除日志
    private static boolean ARCHIVE_LOGFILE = true; // 日志归档
    
    private String logPath;
    private String options;
    private boolean isWorking;
    
    public AccessLogMonitor(String logpath, String options){
    	this.logPath = logpath;
    	this.options = options;
    	
    	isWorking = true;
	}
    
	/**
	 * The daemon thread does not keep the JVM alive, so a process with no other live threads exits
	 * without a final cycle.
	 */
	public static void setLogMonitorOn(String logpath, String options) {
		
		AccessLogMonitor monitor = new AccessLogMonitor(logpath, options);
		
		parseOptions(options);
		
		Log.info("Setting HTTP access-log monitor on");
		
		Thread thd = new Thread(monitor);
		thd.setDaemon(true);
		thd.start();
		
	}
	
	/**
	 * Missing keys keep their current values; on a parse error the fields already set stay set and
	 * the rest keep their defaults.
	 */
	private static void parseOptions(String options) {
		try {
			
			if(StringUtils.isEmpty(options))
				return;
			
			JSONObject opt = JSON.parseObject(options);
			
			if(opt.containsKey("interval")){
				// Zero or negative intervals are ignored, so {"interval":0} keeps the previous
				// value.
				int optInterval = opt.getInteger("interval");
				if(optInterval>0)
					INTERVAL_SECONDS = optInterval;
			}
			if(opt.containsKey("archiveLogs")) {
				boolean archiveLog = opt.getBoolean("archiveLogs");
				ARCHIVE_LOGFILE = archiveLog;
			}
			if(opt.containsKey("deleteLogs")) {
				boolean deleteLog = opt.getBoolean("deleteLogs");
				DELETE_LOGFILE_AFTER_USE = deleteLog;
			}
		}
		catch(Exception ex) {
			Log.error("Failed to parse Options. " + ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Exceptions are logged and the loop carries on, so one bad cycle does not stop later
		// ones.
		while(isWorking) {
			
			try {
				
				// The sleep comes first, so the first statistics appear one full interval after
				// startup; an interval of 30 sleeps 30000 ms.
				Thread.sleep(INTERVAL_SECONDS * 1000);
				
				statisticLogs();
				
				commitStatisData();
				
			} catch (Exception ex) {
				Log.error(ex.getMessage(), ex);
			}
		}
		
		Log.info("http access log monitor exited.");
	}

	private void commitStatisData() throws Exception {
		
		// Nothing is published until the singleton client exists, although the logs have already
		// been parsed and archived by then.
		Client client = Client.getInstance();
		if(null == client)
			return;
		client.getNodeManager();
		
		// Takes the indices collected since the last commit and sends them through the node
		// manager.
		StatisticsLog staIndices = HttpStatisticIndices.commitIndices();
		
		client.getNodeManager().publishStatisticLog(staIndices);
		
		Log.info("提交渲染引擎访问日志统计数据");
	}

	private void printStaIndices(){
		StatisticsLog staIndices = HttpStatisticIndices.commitIndices();
		
		String json = JSON.toJSONString(staIndices);
		Log.info(json);
	}
    // 执行日志统计入口
    private void statisticLogs() {
    	
        Log.info("执行日志统计");

        List<File> logFiles = getLogFiles();

        // With no log files found, nothing is flushed, archived or deleted.
        if (null == logFiles || 0 == logFiles.size())
            return;
        
        logFiles.forEach( f -> processLogFile(f));
        
        // The flush runs only after all files have been queued through consumeAsync.
        HttpStatisticIndices.flushBuffer();
        
        // Archiving deletes the files itself when the delete flag is set; with both flags false
        // the files are left in place and are counted again on the next cycle.
        if(ARCHIVE_LOGFILE){
        	archiveLogFiles(logFiles);
        }
        else if(DELETE_LOGFILE_AFTER_USE) {
        	for(File f : logFiles)
                deleteLogFile(f);
        }

    }

    // 解析日志文件
    private void processLogFile(File file) {

        // This is a regex for a pipe with one space on each side, so "a | b|c" splits into two
        // tokens.
        String delimiter = " \\| ";

        if (null == file)
            return;

        // 逐行读取日志，按分隔符拆分后提交统计
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {

            long lineCount = 0;
            String line = br.readLine();

            while (null != line) {
            	
            	if(StringUtils.isEmpty(line)) {
            		line = br.readLine();
            		continue;
            	}
                String[] tokens = line.split(delimiter);

                // Lines with fewer than three fields are skipped and not counted; lines with three
                // or more are handed to AccessLogPO even if they lack later fields.
                if (tokens.length < 3){
                	line = br.readLine();
                	continue;
                }

                AccessLogPO acclog = AccessLogPO.parseTokens(tokens);
                HttpStatisticIndices.consumeAsync(acclog);

                lineCount++;

                line = br.readLine();
            }

            br.close();
            Log.info( file.getName() + " processed line count: " + lineCount );

        } catch (Exception ex) {
            Log.error("解析日志文件出错: " + ex.getMessage(), ex);
        }

    }

    // 获取渲染引擎接口访问日志文件路径
    // 如果在路径下未发现日志文件则不执行后续操作
    private List<File> getLogFiles(){
    	
        // The working directory is used only in the error message; the files come from logPath
        // alone.
        String rootDir = System.getProperty("user.dir");

        String accessLogFileName = "access.log";

        List<File> logFiles = new ArrayList<>();
        String logdir = logPath;
        File logDirectory = new File(logdir);

        if (logDirectory.exists()) {
            File[] files = logDirectory.listFiles();

            for (File m : files) {
                if (m.isDirectory()) continue;
                String name = m.getName();
                // A prefix match, so rotated files such as "access.log.1" are picked up along with
                // "access.log".
                if (name.startsWith(accessLogFileName)) {
                    logFiles.add(m);
                }
            }
        }

        if (0 == logFiles.size())
            Log.error(logdir + " 目录下没有找到accesslog日志文件! PWD="
            + rootDir);

        return logFiles;

    }

    private void archiveLogFiles(List<File> logFiles) {
    	
        try {
        	
            // A lone file under 10 bytes is neither archived nor deleted in this cycle.
            if ( 1==logFiles.size() && logFiles.get(0).length() < 10 )
                return;

            String separator = logPath.endsWith(File.separator) ? "" : File.separator;
            String destDir = logPath + separator +"archive_acclogs"+ separator;
            String zipName = "accesslog_" + System.currentTimeMillis() + ".zip";

            File zipFile = new File(destDir + zipName);
            File directory = new File(destDir);

            if (!directory.exists()) {
                directory.mkdirs();
            }
            try {
            
                // Old archives are pruned only when more than one zip exists and either their
                // total exceeds 1 GiB or there are more than 100; then every existing zip is
                // deleted, and cleanup errors are ignored.
                File[] oldZips = directory.listFiles((dir, name) -> name.endsWith(".zip"));
                if(null != oldZips && oldZips.length > 1){
                	int zipCount = oldZips.length;
                	
                	long totalSize = Arrays.stream(oldZips).mapToLong(f -> f.length()).sum();
                	final long MAX_SIZE = 1024*1024*1024;
                	final long MAX_COUNT = 100;
                	
                	if(totalSize > MAX_SIZE || zipCount > MAX_COUNT){
                		for(File f : oldZips)
                			f.delete();
                	}
                }
            
            }catch (Exception e) {
            	// do nothing
            }
            InputStream input = null;
            ZipOutputStream zipOut = null;
            // The timestamp in the zip name makes each cycle's archive distinct; each log becomes
            // one entry named after its file.
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

            for (File f : logFiles) {
                input = new FileInputStream(f);
                zipOut.putNextEntry(new ZipEntry(f.getName()));
                IOUtils.copy(input, zipOut);
                input.close();
                
                // Each file is deleted right after it is copied into the zip, before the archive
                // is closed.
                if(DELETE_LOGFILE_AFTER_USE)
                	deleteLogFile(f);
            }

            zipOut.close();

        } catch (Exception ex) {
            Log.error("日志文件打包归档出错："
            		+ ex.getMessage(), ex);        }

    }

    /**
     * A false return from delete is logged like an exception and is not retried.
     */
    private static void deleteLogFile(File file) {
        try {

            if (!file.delete())
                Log.error("删除日志文件 " + file.getName() + " 失败");

        } catch (Exception e) {
            Log.error("删除日志文件 " + file.getName() + " 出错:"
            		+ e.getMessage(), e);
        }
    }
    
    /**
     * Runs the monitor with a 30-second interval and both the archive and delete flags off, then
     * keeps the main thread alive for an hour because the monitor thread is a daemon.
     */
    public static void main(String[] args) throws InterruptedException {
    	Log4jUtil.init2();
    	String logdir = "H:\\mapserver3.x-node14\\log\\";
    	AccessLogMonitor.setLogMonitorOn(logdir, "{\"interval\": 30, \"deleteLogs\":false,\"archiveLogs\":false}");
        try {
            Thread.sleep(3600*1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
