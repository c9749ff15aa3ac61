/*
 * Asks a remote map rendering engine over HTTP to build or merge UTFGrid data for a single grid
 * cell, and reports success as a one-row Boolean list. isBuild, fixed at construction, chooses
 * between the createGrid and mergeGrid endpoints. buildUrl fills the chosen template with the
 * engine prefix, the server name, x, y and level, and adds the timestamp, removeOldTile and a
 * URL-encoded ignoreLayer when they are set. cut makes one retry after a ten-second pause, and the
 * cancel flag is checked only on entry to cut.
 */
package com.garralin.vtile.transform.cell;

import com.alibaba.fastjson.JSONObject;
import com.garralin.vtile.model.vector_service.utfgrid.IUtfgridInfo;
import com.garralin.vtile.service.mapserver.MapServerAccess;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtfGridCell implements ITileCutterCell<GridExtent, List<Object[]>> {

	private static Logger logger = LoggerFactory.getLogger(UtfGridCell.class);
	/**
	 * Both templates take, in order, the engine URL prefix, the server name, x, y and level.
	 */
	public static final String createMergeGridUrl = "%s/%s/build/mergeGrid?x=%s&y=%s&l=%s";
	public static final String createUtfGridUrl = "%s/%s/build/createGrid?x=%s&y=%s&l=%s";
	private String serverName;
	private String tilesize;
	private String sampling;
	private Integer beginLevel;
	private Integer endLevel;
	private String mergefields;
	private MapServerAccess syncMapServerGet;
	boolean isBuild = true;
	private boolean cancel = false; // 取消标志，置位后放弃剩余UTF网格的生成
	Long timestamp;
	boolean removeOldTile = true;
	String ignoreLayer;

	public UtfGridCell(String serverName, IUtfgridInfo utfGrid, MapServerAccess syncMapServerGet, boolean isBuild) {
		this.syncMapServerGet = syncMapServerGet;
		this.tilesize = "512";
		this.sampling = String.valueOf(utfGrid.getSampling());
		this.beginLevel = utfGrid.getStartLevel();
		this.endLevel = utfGrid.getEndLevel();
		this.mergefields = (utfGrid.getMergeFields());
		this.serverName = serverName;
		this.mergefields = "";

		this.isBuild = isBuild;
		ignoreLayer = utfGrid.getBean().getIgnoreLayer();
	}

	/*
	 * 根据网格XYL，从渲染引擎请求生成UTFGrid
	 */
	public Boolean createGridIn(GridExtent extent) throws Exception {
		// An empty reply or an HTTP or parse failure is rethrown as one Exception whose message
		// includes the URL.
		String url = buildUrl(extent, "createUtfGrid");

		Boolean success = null;
		String returnStr = null;
		JSONObject response = null;

		try {
			returnStr = syncMapServerGet.sendHttpGet(url);
			if (StringUtils.isEmpty(returnStr)) {
				throw new RuntimeException("请求Mapserver引擎出错，建议检查渲染引擎是否可以访问。");
			} else {
				response = JSONObject.parseObject(returnStr);
				success = response.getBoolean("success");
			}
		} catch (Exception e) {
			throw new Exception("UTFGrid渲染报错: " + e.getMessage() + ", url: " + url);
		}

		// 后端utf渲染报错
		if (success == null) {
			String message = response.getString("message");
			throw new Exception("后端utf渲染报错：" + message + "; 引擎url: " + url);
		}

		// 后端utf渲染报错
		String id = response.getString("id");
		String message = response.getString("message");
		if (id == null) {
			throw new Exception("后端utf渲染报错：" + message + "; 引擎url: " + url);
		}

		return success;
	}

	/*
	 * 根据网格XYL，从渲染引擎请求UTFGrid的融合结果
	 */
	public Boolean mergeGridIn(GridExtent extent) throws Exception {

		// Any reply other than success true with an id throws; send and parse failures are not
		// wrapped and propagate as they are.
		String url = buildUrl(extent, "mergeGrid");
		String returnStr = syncMapServerGet.sendHttpGet(url);

		JSONObject response = JSONObject.parseObject(returnStr);
		Boolean success = response.getBoolean("success");
		if (success != null && success) {
			String id = response.getString("id");
			if (id == null) {
				throw new RuntimeException("创建utfgrid错误");
			}
		} else {
			throw new RuntimeException("创建utfgrid错误, 引擎请求失败: " + url);
		}

		return success;
	}

	private String buildUrl(GridExtent extent, String type) {
		String x = String.valueOf(extent.getX());
		String y = String.valueOf(extent.getY());
		String level = String.valueOf(extent.getLevel());

		String urlTemplate = null;

		// Only the type names "mergeGrid" and "createUtfGrid" select a template, compared without
		// regard to case.
		if (type.equalsIgnoreCase("mergeGrid")) {
			urlTemplate = createMergeGridUrl;
		}

		if (type.equalsIgnoreCase("createUtfGrid")) {
			urlTemplate = createUtfGridUrl;
		}

		// Fixed extra parameters are appended after l=%s, so they go into the format string itself.
		if (timestamp != null)
			urlTemplate += "&_t__=" + timestamp;

		// removeOldTile is sent only when it is false, adding "&removeOldTile=false" to the URL.
		if (!removeOldTile)
			urlTemplate += "&removeOldTile=" + removeOldTile;

		String result = String.format(urlTemplate, syncMapServerGet.getUrlPrifix(), this.serverName, x, y, level,
				this.sampling, this.tilesize, this.mergefields);

		// ignoreLayer is appended after formatting and URL-encoded, so characters such as % or &
		// in layer names cannot upset the format string or the query.
		if (StringUtils.isNotBlank(ignoreLayer))
			result += "&ignoreLayer=" + encodeParam(ignoreLayer);

		return result;
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public Integer getBeginLevel() {
		return beginLevel;
	}

	public Integer getEndLevel() {
		return endLevel;
	}

	@Override
	public void setDown(int down) {
	}

	@Override
	public Integer getDown() {
		return null;
	}

	@Override
	public void init() {
	}

	@Override
	public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {

		// cut returns null when it has been cancelled, when both attempts report false, or when
		// the first attempt throws and the second reports false.
		if (isCancel())
			return null;

		Boolean isOk = cutWithRetry(extent, true);

		if (null == isOk || false == isOk) {
			return null;
		}

		List<Object[]> ret = new ArrayList<Object[]>();
		// The single row is a Boolean array holding true, which the caller reads as the success
		// flag.
		Object[] arr = new Boolean[] { isOk };
		ret.add(arr);

		return ret;
	}

	// XYL网格生成UTFGrid，默认重试一次
	private Boolean cutWithRetry(GridExtent extent, boolean canRetry) throws Exception {

		// The first attempt turns any exception into false. After a ten-second sleep it calls
		// itself once with canRetry false, and exceptions from that second attempt reach cut's
		// caller. For example, if the first createGrid call fails and the second succeeds, cut
		// returns [[true]].
		if (canRetry) {
			Boolean isOk = null;
			try {
				if (isBuild) {
					isOk = createGridIn(extent);
				} else {
					isOk = mergeGridIn(extent);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				isOk = false;
			}

			if (!isOk) {
				logger.warn("10s后重试生成UTFGrid网格：{}", extent.getCodeXYL());
				Thread.sleep(10000);
				isOk = cutWithRetry(extent, false);
			}

			return isOk;

		} else {
			if (isBuild) {
				return createGridIn(extent);
			} else {
				return mergeGridIn(extent);
			}
		}
	}

	@Override
	public void setMainLevel(Integer mainLevel) {
	}

	@Override
	public void cancel() {
		cancel = true;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public boolean isCancel() {
		return cancel;
	}

	public String getServerName() {
		return serverName;
	}
	
	public void setRemoveOldTile(boolean removeOldTile) {
		this.removeOldTile = removeOldTile;
	}
}
