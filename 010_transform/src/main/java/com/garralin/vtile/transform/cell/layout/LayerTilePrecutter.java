/*
 * Checks whether a tile extent holds any of a layer's features. cut queries the buffered extent
 * with the base class filter and returns a one-element list holding the extent when rows come
 * back, or null otherwise. init runs once and reads the map service, so setMapService must come
 * before init for reprojection to apply. mainLevel must be set before cut, because the level range
 * starts there. On PostgreSQL, Kingbase and Highgo sources the query runs on one thread-bound
 * connection with sequential scans disabled, and afterwards the setting is restored and the
 * connection released.
 */
package com.garralin.vtile.transform.cell.layout;

import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.resources.sql.jdbc.Transactions;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.spatial.proj.GeometryProject;
import com.garralin.vtile.transform.cell.abstractclass.AbstractLayerTileCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃ 切片布局预切单元 ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃#
public class LayerTilePrecutter extends AbstractLayerTileCell implements ITileLayoutPrecutter<GridExtent, List<GridExtent>>{
    Logger logger = LoggerFactory.getLogger(LayerTilePrecutter.class);
    /**
     * The level whose dataset is used when the extent lies above the layer's first level and has
     * no entry of its own.
     */
    protected Integer filterLevel;
    /**
     * Computed by init from the dataset filters of all levels.
     */
    private boolean isSameFilter = true; //多级过滤条件是否完全相同

    private IVectorService mapService;
    /**
     * True when the map service has a projection config with isProject set; cut then transforms
     * the extent WKT.
     */
    private boolean isProject = false;

    public LayerTilePrecutter(ILayer layer) {
        this.layer = layer;
    }

    @Override
    public void setDown(int down) {
        this.down = down;
    }

    @Override
    public Integer getDown() {
        return down;
    }

    @Override
    public void init() {
        // Only the first call does setup, so a map service set after it is ignored.
        if (isInit) {
            return;
        }
        isInit = true;

        isSameFilter = isSameDataFilter();

        if(null != mapService){
            isProject = null != mapService.getProjConfig() && mapService.getProjConfig().isProject;
        }
    }

    /**
     * Compares each level's dataset filter with the first level's, in map iteration order. Two
     * nulls count as equal, so all-null filters give true.
     */
    private boolean isSameDataFilter(){
        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
        ILayerLevel level = levelMap.values().iterator().next();
        IDataSet dataSet = level.getDataSet();
        String filter = dataSet.getFilter();
        boolean isSame = !levelMap.values().stream().filter(l -> !ObjectUtils.equals(l.getDataSet().getFilter(), filter)).findFirst()
                .isPresent();
        return isSame;
    }

    private boolean checkIsSameFilter() {
        Set<String> levelFilters = new HashSet<>();

        int start = mainLevel;
        int end = mainLevel + down;
        for (int i = start; i <= end; i++) {
            Map levelMap = layer.getLevelMap();
            if (!levelMap.containsKey(i)) {
                //1.图层级别范围与预热范围无交集则返回
                //2.反之跳过该级别
                if (layer.getBeginLevel() > end || layer.getEndLevel() < start) {
                    logger.info("图层 {} 不在瓦片预热层级范围 {}~{} 内", layer.getId(),start,end);
                    return false;
                }
            } else {
                String currLevelFilter = layer.getLevelMap().get(i).getFilterExpression();
                levelFilters.add(currLevelFilter);
            }
        }
        boolean isAllSame = 1 == levelFilters.size();
        return isAllSame;
    }

    /**
     * Unpacks the options into the explicit overload.
     */
    @Override
    public List<GridExtent> cut(GridExtent extent, TileCutOptions options) throws Exception {
        return this.cut(extent, options.getExtraSqlFilter(), options.getStart(), options.getLimit(), options.getLimitMark());
    }

    public List<GridExtent> cut(GridExtent extent, String extraSqlFilter, int start, int limit, Boolean limitMark) throws Exception {
        Integer extentLevel = extent.getLevel();
        ILayerLevel layerLevel = layer.getLevelMap().get(extentLevel);
        // A level at or after the begin level with no entry has no data. Levels before it take the
        // filter level, or else the begin level, e.g. begin 10 and extent level 7 use filterLevel.
        if (layerLevel == null) {
            if (extentLevel>=layer.getBeginLevel()) {
                return null; //本层没有数据
            }
            //预热时候扩大了范围，所以有可能这个error的范围在图层的开始级别之上，这之上是通过从开始级别逐级抽稀出来的
            layerLevel = layer.getLevelMap().get(filterLevel); //使用过滤级别
            if (layerLevel == null) {
                layerLevel = layer.getLevelMap().get(layer.getBeginLevel()); //使用起始级别
            }
        }
        // When every level in the cut range is switched off, no query runs.
        boolean isAllLevelNotCut = isAllLevelNotCut();
        if (isAllLevelNotCut) {
            return null;
        }

        // A cancelled cell returns before touching the database.
        if (isCancel()) {
            return null;
        }

        //设置bufferSize，以得到bufferSize切片范围（不论是否在数据库中使用）
        int bufferSize = layerLevel.getDataSet().getDataService().getBean().getAdvancedOptions().getBufferSize();
        extent.setBufferSize(bufferSize);

        String wkt = extent.getExtentByBuffer(bufferSize).getWkt();
        IDataSet dbDataSet = layerLevel.getDataSet();
        ITable table = dbDataSet.getDataService().getTable();

        if(isProject){

            int srid = mapService.getBean().getSrid();

            int toSrid = mapService.getProjConfig().tSrid;

            // The outline is in the target SRID. It is transformed back to the service's SRID so
            // that it matches the stored geometries.
            if(toSrid != srid){
                String originSrsExtent = GeometryProject.transformWKT(wkt,toSrid,srid);
                wkt = originSrsExtent;
            }
        }

        QueryFilter filter = buildFilter(dbDataSet, table, wkt, extent, extraSqlFilter, start, limit);
        IMapDAO persistEntityDao = table.mapDao();
        List<?> i = null;
        try {
            //矫正不使用索引策略

            if(dbDataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.postgreSQL
                    || dbDataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.kingbase
                    || dbDataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.highgo) {
                // The setting only affects the connection it runs on, so binding one connection to
                // the thread makes the query run with it.
                DbDataSource dataSource = (DbDataSource) table.getDataSource();
                Transactions.useSingleConnectionInThread(dataSource);
                dataSource.genericDao().doExecuteSql("set enable_seqscan = false", null, null);
            }

            // Only whether any row comes back matters; the rows themselves are discarded.
            i = persistEntityDao.queryArray(filter, 1000);
        }catch (Exception e){
            logger.error("瓦片格网查询异常",e);
            // The error is logged and rethrown, and the finally block still restores the
            // connection.
            throw e;
        }finally {
            //矫正资源长期占用问题
            if(dbDataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.postgreSQL
                    || dbDataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.kingbase
                    || dbDataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.highgo) {
                DbDataSource dataSource = (DbDataSource) table.getDataSource();
                try {
                    // Sequential scans are turned back on so the connection does not carry the
                    // setting into later work. The inner finally releases the connection even if
                    // this statement fails.
                    dataSource.genericDao().doExecuteSql("set enable_seqscan = true", null, null);
                } finally {
                    Transactions.connectionInThreadRelease(dataSource);
                }
            }
        }

        if(i == null || i.isEmpty()){
			return null;
		}
		// The result is either null or just this extent.
		List<GridExtent> list = new ArrayList<GridExtent>(1);
		list.add(extent);
		return list;
    
	}

	/**
	 * True when no level in mainLevel to mainLevel+down has an expression other than 1 = 2,
	 * including when no level falls in that range. For example, with main 5 and down 1, levels 5
	 * and 6 both set to 1 = 2 give true; a>1 at level 6 gives false.
	 */
	private boolean isAllLevelNotCut() {
        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
        int from = mainLevel;
        int to = mainLevel + down;

        for (ILayerLevel layerLevel : levelMap.values()) {
            if (layerLevel.getLevel() >= from && layerLevel.getLevel() <= to) {
                if (!"1 = 2".equals(layerLevel.getFilterExpression())) {
                    return false;
                }
            }
        }
        return true;
    }

	@Override
	public void setFilterLevel(Integer filterLevel) {
		this.filterLevel = filterLevel;
	}

	@Override
	public Integer getFilterLevel() {
		return filterLevel;
	}

	@Override
	public boolean isSameFilter() {
		return isSameFilter;
	}

    /**
     * Must be called before init for projection to be taken into account.
     */
    public void setMapService(IVectorService vectorService) {
        this.mapService = vectorService;
    }

    public IVectorService getMapService() {
        return mapService;
    }
}
