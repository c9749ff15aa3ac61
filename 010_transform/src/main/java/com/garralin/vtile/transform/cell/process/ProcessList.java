/*
 * Groups primary keys pushed one at a time into batches and sends each batch to an IProcesser as
 * rows of field values. When a batch is full, or the caller calls end, end hands a copy to
 * endBatch, either inline or on a thread pool. endBatch takes large geometries from a static LRU
 * cache shared by all instances and queries the other ids with one IN filter. It can reproject
 * geometries, merges cached rows back at their batch positions, and then calls the processor.
 * Callers call init (and optionally setFields and setProject) before push, and waitEnd after the
 * final end; errors from worker threads are stored in a volatile field and rethrown by the next
 * end or waitEnd.
 */
package com.garralin.vtile.transform.cell.process;

import com.garralin.vtile.commons.concurrent.BlockThreadPool;
import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.MoreThanOneSpatialField;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.geofeature.GeoFeature;
import com.garralin.vtile.spatial.proj.GeometryProject;
import com.garralin.vtile.transform.cache.GeoFeatureLruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.proj4j.CoordinateTransform;

/**
 * 多线程批量处理列表<br/>
 * 根据指定one等级的几何体编号列表像list一样的操作
 *
 */
public class ProcessList<T> {

	/** 是否使用二级缓存 */
	public static boolean userCache = true;

	/** 缓存的最大数量 */
	protected static int CACHE_SIZE = 10000;

	/** 要素的LRU缓存器 */
	protected static GeoFeatureLruCache<GeoBuffer> GEO_BUFFER_LRU_CACHE = new GeoFeatureLruCache<GeoBuffer>(
			CACHE_SIZE);

	public static final Integer TASK_EXCECUTOR_NUM = Runtime.getRuntime().availableProcessors()/2;

	/**
	 * The thread count is half the processors, using integer division; with 8 processors this
	 * gives 4 threads and a queue limit of 40 pending batches.
	 */
	public static final int MAX_QUEUE_SIZE = TASK_EXCECUTOR_NUM * 10;

	// 数据库表
	protected ITable table;
	// 未处理的pk队列
	protected List<Object> dataArray = new ArrayList<Object>();
	// 当前数量
	protected int count = 0;
	// 是否使用多线程方式
	protected boolean useMultiThread = false;
	// 最大单批数量
	protected int max = 10000;
	// 添加到缓存中的最小元素数量(构造内容较多时才添加到缓存中)
	protected long MIN_CACHE_ITEM_SIZE = 10000;
	// 处理器
	protected IProcesser processer;
	// 异常捕获
	protected volatile Throwable e;
	// 数据源
	IMapDAO<?> dao;

	/** 查询的字段名 */
	String[] fields;

	// 处理数据的线程队列管理
	ExecutorService executor;

	/**for projection */
	private boolean bProject = false;
	private int projSrcSrid = 0;
	private int projDestSrid = 0;
	/**
	 * setProject builds this transform, and endBatch applies it only when bProject is also true.
	 */
	private CoordinateTransform coordTransfrom = null;
	/**
	 * 构造
	 */
	public ProcessList() {

	}

	/**
	 * 构造
	 * 
	 * @param useMultiThread 是否使用多线程
	 */
	public ProcessList(boolean useMultiThread) {
		// Multithreading is used only when requested and not globally disabled; otherwise executor
		// stays null and every batch runs on the caller's thread.
		this.useMultiThread = useMultiThread && !GlobalTileSettings.DISABLE_INGRID_MULTITHREAD;
		if (this.useMultiThread) {
			// 按照 CPU 类型以及CPU核数，最大等待队列数
			executor = new BlockThreadPool(TASK_EXCECUTOR_NUM, MAX_QUEUE_SIZE);
		}
	}

	/**
	 * 初始化
	 * 
	 * @param table     数据表
	 * @param processer 要素处理器
	 */
	public void init(ITable table, IProcesser processer) {

		this.table = table;
		this.processer = processer;
		try {
			// Any failure while getting the DAO is rethrown as an unchecked exception, so an
			// unusable table stops the run here.
			dao = table.mapDao();
		} catch (Exception e) {
			throw new RuntimeException("数据集初始化异常");
		}

		// The batch size depends on the source: 999 for Oracle and fgdb, unbounded for spark, and
		// the field default of 10000 otherwise.
		if (this.table.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.oracle
				|| this.table.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.fgdb) {
			max = 999;
		} else if (this.table.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.spark) {
			// TODO spark单独设一个参数处理？
			max = Integer.MAX_VALUE;
		}
		// A configured page size in the range 100 to 100000 overrides every source-specific value;
		// for example, 5000 gives batches of 5000 even for Oracle.
		if (GlobalTileSettings.PG_FETCH_PAGESIZE >= 100 && GlobalTileSettings.PG_FETCH_PAGESIZE <= 100000) {
			max = GlobalTileSettings.PG_FETCH_PAGESIZE;
		}
	}

	/**
	 * 设置是否需要转换坐标系, true要转换，false不转换
	 * 
	 * @param bProject 是否需要转换坐标系, true要转换，false不转换
	 * @param projSrcSrid  源坐标系编号
	 * @param projDestSrid 目标坐标系编号
	 */
	public void setProject(boolean bProject, int projSrcSrid, int projDestSrid) {
		this.bProject = bProject;
		this.projSrcSrid = projSrcSrid;
		this.projDestSrid = projDestSrid;
		this.coordTransfrom = GeometryProject.getTransform(projSrcSrid, projDestSrid); 
	}
	
	
	/**
	 * 添加主键到列表中
	 * 
	 * @param id 数据主键
	 * @exception Exception 如果过程中发生错误
	 */
	public void push(Object id) throws Exception {

		dataArray.add(id);
		count++;

		// 当达到批量数量后就执行该批量操作
		if (count == max) {
			// A batch is sent as soon as exactly max ids have accumulated; leftover ids stay
			// queued until the caller calls end.
			end();
		}
	}


	/**
	 * 创建取要素KEY的根
	 * 
	 * @return 要素KEY的根
	 */
	private String createKeyRoot() {
		String keyRoot = this.table.mark();

		return keyRoot;
	}

	
	/**
	 * 结束操作
	 * 
	 * @exception Exception 如果过程中发生错误
	 */
	public void end() throws Exception {

		// A failure recorded by an earlier background batch stops the run before more work is
		// queued.
		if (e != null) {
			throw new Exception(e);
		}

		// The pending ids are copied and the shared list is cleared, so the caller can keep
		// pushing while a worker handles its own snapshot.
		List<Object> dataArray = new ArrayList<Object>(this.dataArray.size());
		dataArray.addAll(this.dataArray);
		this.dataArray.clear();
		count = 0;

		if (!useMultiThread) {
			endBatch(dataArray);
		} else {
			executor.execute(() -> {
				try {
					endBatch(dataArray);
				} catch (Exception ex) {
					this.e = ex;
				}
			});
		}
	}

	/**
	 * 最后结束并退出
	 * 
	 * @exception Exception 如果过程中发生错误
	 */
	public void waitEnd() throws Exception {
		if (e != null) {
			throw new Exception(e);
		}

		if (useMultiThread) {
			// 所有任务执行完成后中关闭线程池
			executor.shutdown();
			// The pool gets up to one hour to finish queued batches; e is checked again afterwards
			// so that failures in the last batches still surface.
			executor.awaitTermination(1L, TimeUnit.HOURS);
		}
		if (e != null) {
			throw new Exception(e);
		}
	}

	/**
	 * 批量处理
	 * 
	 * @param dataArray 待处理的主键列表
	 * @throws Exception
	 */
	private void endBatch(List<Object> dataArray) throws Exception {
		if (dataArray.isEmpty()) {
			return;
		}

		String keyRoot = createKeyRoot();
		// 缓存中获取的要素,原始idlist中的下标 和 要素
		LinkedList<Object[]> cacheKeyList = new LinkedList<Object[]>();
		// 需要到数据库中查询的主键列表
		List<Object> idList = new ArrayList<Object>();
		// 先查询缓存
		for (int i = 0; i < dataArray.size(); i++) {
			Object id = dataArray.get(i);

			if (userCache) {
				// 创建
				String key = keyRoot + "@" + id;
				@SuppressWarnings("unchecked")
				GeoFeature<GeoBuffer> geoFeature = (GeoFeature<GeoBuffer>) GEO_BUFFER_LRU_CACHE
						.get(key);
				if (geoFeature != null) {
					String keyIndex = key + "||" + i;
					cacheKeyList.add(new Object[] { keyIndex, geoFeature });
				} else {
					// 到数据库中查
					idList.add(id);
				}
			} else {
				idList.add(id);
			}
		}

		if (idList.isEmpty() && cacheKeyList.isEmpty()) {
			return;
		}

		Object[] idArr = idList.stream().toArray();
		List<Object[]> dataArr = new ArrayList<Object[]>();
		if (!idList.isEmpty()) {

			QueryFilter filter = new QueryFilter();
			if (fields != null) {
				filter.setOutputFieldNames(fields);
			}

			filter.addFilter(this.table.getIdField(), com.garralin.vtile.resources.command.Constants.OPERATION.IN, idArr);
			dataArr = dao.queryArray(filter, 1000);

		}

		int idIndex;
		int spatialIndex;

		// When no fields were set, the table's full field list is used and kept for later batches;
		// the id and geometry columns are then located by position, giving -1 if absent.
		if(fields == null){
			fields = this.table.getFields();
		}

		String idField = table.getIdField();
		String spatialField = null;
		try {
			spatialField = this.table.spatialInfo().getSpatialField();
		} catch (MoreThanOneSpatialField e) {
			throw new Exception(e);
		}
		idIndex = ArrayUtils.indexOf(fields, idField);
		spatialIndex = ArrayUtils.indexOf(fields, spatialField);

		if (userCache) {
			// 准备缓存
			for (Object[] data : dataArr) {
				// Each geometry is converted in place to a GeoBuffer, and when projection is on,
				// the projected buffer is what gets cached.
				Geom geom = (Geom) data[spatialIndex];
				// 准备缓存数据
				geom.changeType(com.garralin.vtile.spatial.Constants.SPATIAL_TYPE.geoBuffer);
				// 转化成 GeoBuffer
				GeoBuffer geoBuffer = geom.toGeoBuffer();
				//增加坐标系转换
				if(bProject && this.coordTransfrom != null) {
					geoBuffer.project(this.coordTransfrom);
				}
				// 构造缓存
				Object id = data[idIndex];
				String key = keyRoot + "@" + String.valueOf(id);
				@SuppressWarnings("unchecked")
				GeoFeature<GeoBuffer> geoFeature = (GeoFeature<GeoBuffer>) GEO_BUFFER_LRU_CACHE
						.get(key);
				// 当缓存里面没有,且长度大于一定长度的时候,才缓存起来
				if (geoFeature == null && geoBuffer.getCoordinateCount() > MIN_CACHE_ITEM_SIZE) {
					geoFeature = new GeoFeature<GeoBuffer>(data, geoBuffer);
					GEO_BUFFER_LRU_CACHE.put(key, geoFeature);
				}
			}
			// 先将原有位置填入数据
			for (int i = 0; i < cacheKeyList.size(); i++) {
				String keyIndex = (String) cacheKeyList.get(i)[0];
				// 取最后一个 || 之后的部分作为下标
				int index = Integer.valueOf(keyIndex.substring(keyIndex.lastIndexOf("||") + 2));
				@SuppressWarnings("unchecked")
				GeoFeature<GeoBuffer> geoFeature = (GeoFeature<GeoBuffer>) cacheKeyList
						.get(i)[1];
				dataArr.add(index, geoFeature.getProperty());
			}

			// 重新排序
			if((this.table.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.postgreSQL || this.table.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.kingbase) &&
					"Integer".equalsIgnoreCase(table.idFieldType().name())) {
				// For PostgreSQL and Kingbase tables with Integer ids, rows are sorted by
				// ascending id, so the id column must hold Integer values.
				Collections.sort(dataArr, new Comparator<Object[]>() {

					@Override
					public int compare(Object[] o1, Object[] o2) {
						Integer id1 = (Integer) o1[idIndex];
						Integer id2 = (Integer) o2[idIndex];
						return id1.compareTo(id2);
					}
				});
			}
		} else if (bProject && this.coordTransfrom != null) {
			// 不使用缓存时同样进行坐标系转换
			for (Object[] data : dataArr) {
				Geom geom = (Geom) data[spatialIndex];
				geom.changeType(com.garralin.vtile.spatial.Constants.SPATIAL_TYPE.geoBuffer);
				geom.toGeoBuffer().project(this.coordTransfrom);
			}
		}

		// The processor receives the rows, the field names, and the column indexes of the id and
		// geometry, which match each row's layout.
		processer.process(dataArr, fields, idIndex, spatialIndex);
	}

	/**
	 * 设置要查询的字段列表
	 * 
	 * @param fields
	 */
	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/**
	 * 清除缓存
	 */
	public static void clearCache() {
		// The cache is static, so clearing it drops cached features for every ProcessList and
		// every table.
		GEO_BUFFER_LRU_CACHE.clear();
	}
	
}
