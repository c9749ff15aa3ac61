/*
 * Holds one parsed access-log record: the split fields of a line are mapped to typed fields by
 * position, and unparsable values fall back to defaults or zero.
 */
package com.garralin.vtile.service.httpstatistic;

import org.apache.commons.lang3.StringUtils;

public class AccessLogPO {

	/**
	 * Each index is taken from ID++ in declaration order, giving 0 to 10; moving a line changes
	 * which token it reads.
	 */
	private static class IDX_MAP {
		private static int ID = 0;
		
		public static final int DATETIME = ID++;	// 时间
		public static final int PID = ID++;	// 进程
		public static final int CLI_IP = ID++;		// 客户端IP
		public static final int METHOD = ID++;	// 请求方法
		public static final int PATH = ID++;		// 路径
		public static final int STATUS_CODE = ID++;		// 状态码
		public static final int CONTENT_LEN = ID++;		// 返回长度
		public static final int COST_TIME = ID++;	// 处理时间
		public static final int REFER = ID++;	// 请求信息
		public static final int SVC_NAME = ID++;	// 服务名称
		public static final int CLI_APP= ID++;	// 客户端名称
	}
	
	public String clientIp;				//用户IP地址 
	public String clientApplication;	//用户应用
	public String serverHost;			//服务器标识
	public String url;					// 访问URL
	public String refer;				//请求来源
	public String method;				// 请求方法
	public String requestPath;			//请求Path
	public String queryString;			//Query参数	
	public long contentLength;			//返回内容大小
	public int statusCode;			//HTTP状态码
	public String status;				//返回状态
	public String timestamp;				//日志记录时间
	public int pid;
	public int costTimeMs;
	public String vtileServiceName;
	
	/**
	 * These defaults, including status 404, method GET and path "/", remain for every field the
	 * parser does not reach; url, serverHost, queryString and status are never set by parsing.
	 */
	public AccessLogPO() {
		clientIp = "-";
		clientApplication = "-";
		serverHost = "-";
		url = "-";
		refer = "-";
		method = "GET";
		requestPath = "/";
		queryString = "-";
		contentLength = 0;
		statusCode = 404;
		status = "NOT_FOUND";
		timestamp = "-";
		pid = 0;
		costTimeMs = 0;
		vtileServiceName = "-";
	}

	// 根据tokens更新
	public static AccessLogPO parseTokens(String[] tokens){
		return new AccessLogPO().parseLine(tokens);
	}
	/**
	 * Fields are filled in order. With fewer than ten tokens, the service-name lookup throws, the
	 * exception is printed, and clientIp and every field after it keep their defaults.
	 */
	private AccessLogPO parseLine(String[] tokens) {

		// 各字段位置见IDX_MAP
		try {
			
			timestamp = tokens[IDX_MAP.DATETIME];
			
			String strPid = tokens[IDX_MAP.PID];
			// A token such as "[1234]" has its brackets stripped to give pid 1234; a token without
			// a leading "[" leaves pid at 0.
			if(!StringUtils.isEmpty(strPid) && strPid.startsWith("[")) {
				pid = tryParseInt(strPid.substring(1, strPid.length() - 1));
			}
			vtileServiceName = tokens[IDX_MAP.SVC_NAME];
			
			clientIp = tokens[IDX_MAP.CLI_IP];
			method = tokens[IDX_MAP.METHOD];
			requestPath = tokens[IDX_MAP.PATH];
			
			statusCode = tryParseInt(tokens[IDX_MAP.STATUS_CODE]);
			// The length is parsed as an int, so a body larger than Integer.MAX_VALUE, or any
			// non-numeric text, is stored as 0.
			contentLength = tryParseInt(tokens[IDX_MAP.CONTENT_LEN]);
			
			String str = tokens[IDX_MAP.COST_TIME];
			if(!StringUtils.isEmpty(str)) {
				// "35 ms" becomes 35; any other unit makes the parse fail and leaves 0.
				costTimeMs = tryParseInt(str.replace(" ms", ""));
			}
			
			refer = tokens[IDX_MAP.REFER];
			clientApplication = tokens[IDX_MAP.CLI_APP];
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}
    
	
	/**
	 * Trims before parsing, so " 200 " gives 200; null, empty or non-numeric input gives 0.
	 */
	private static int tryParseInt(String str){
		try {
			if(StringUtils.isEmpty(str))
				return 0;
			return Integer.parseInt(str.trim());
		}
		catch(Exception ex) {
			return 0;
		}
	}
}
