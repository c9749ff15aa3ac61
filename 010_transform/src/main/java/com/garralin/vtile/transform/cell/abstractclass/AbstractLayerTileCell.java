/*
 * Builds the spatial QueryFilter that selects a layer's features inside a tile extent. The filter
 * combines geometry intersection with the dataset, caller, label and per-level filters. Subclasses
 * set layer, down and, if they choose, mainLevel, then call buildFilter, which calls
 * addExtraLevelFilter over levels mainLevel to mainLevel+down. A cancel flag lets one caller ask
 * work to stop, and subclasses read it through isCancel.
 */
package com.garralin.vtile.transform.cell.abstractclass;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.Label;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.command.Constants.OPERATION;
import com.garralin.vtile.resources.command.Constants.RELATION;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.MoreThanOneSpatialField;
import com.garralin.vtile.resources.datatable.SpatialInfo;
import com.garralin.vtile.spatial.Constants.GEO_TYPE;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 切片统筹单元
 *
 */
public abstract class AbstractLayerTileCell {
	Logger logger = LoggerFactory.getLogger(AbstractLayerTileCell.class);

	protected boolean isInit=false;
	protected int down = 0;//向下联动切多少级
	/**
	 * When null, buildFilter takes the extent's own level as the first level of the level range.
	 */
	protected Integer mainLevel;//给定主切级别
	protected ILayer layer;

	/**
	 * Set to label so that buildFilter also adds the layer label's own filter.
	 */
	protected LAYER_TYPE isVectorCellOrLabelCell = LAYER_TYPE.layer;

	/**
	 * Set only by cancel and read only through isCancel, so subclasses can stop before querying.
	 */
	private boolean cancel=false;
	
	/**
	 * Returns a new filter for features whose geometry meets the given WKT. A limit of -1 leaves
	 * start and limit unset so every match is returned; any other value pages the result.
	 */
	public QueryFilter buildFilter(IDataSet dataSet, ITable table, String wkt, GridExtent extent, String extraFilter, Integer start, Integer limit) {
		QueryFilter filter = new QueryFilter();
		if (limit != -1) {
			filter.setStart(start);
			filter.setLimit(limit);
		}
		SpatialInfo spatialInfo=null;
		try {
			spatialInfo = table.spatialInfo();
		} catch (MoreThanOneSpatialField moreThanOneSpatialField) {
			moreThanOneSpatialField.printStackTrace();
			// A table with more than one spatial field has no single geometry column to filter on,
			// so the error is rethrown unchecked and no filter is built.
			throw new IllegalStateException(moreThanOneSpatialField);
		}
		// A missing SRID is passed on as 0.
		Integer srid=spatialInfo.getSrid()==null?0:spatialInfo.getSrid();
		filter.setSRID(srid);
    	//设置查询字段
		if (dataSet.getDataSource().getDataSourceType() == Constants.DATA_SOURCE_TYPE.spark) {
			// Spark sources return all dataset fields; other sources return only the id field.
			filter.setOutputFieldNames(dataSet.getFieldsArr());
		} else {
			filter.setOutputFieldNames(dataSet.getIdField());
		}
    	//设置空间相交图元规则
    	OPERATION operation= OPERATION.MBR_INTERSECTS;
		// The default is bounding-box intersection. Outside Oracle, line datasets switch to exact
		// intersection, and the global setting forces exact intersection for every source.
		if(dataSet.getDataSource().getDataSourceType()!= Constants.DATA_SOURCE_TYPE.oracle) {
			if(dataSet.getGeometryType()== GEO_TYPE.LINESTRING || dataSet.getGeometryType()== GEO_TYPE.MULTILINESTRING) {
				//线图层皆默认精确相交
				operation= OPERATION.INTERSECTS;
			}
		}
		
		if(GlobalTileSettings.bAccurateIntersect) {
			//强制精确相交
			operation= OPERATION.INTERSECTS;
		}

		// Diagnostic logging of the spatial condition is skipped when limit is 1.
		if(Log4jUtil.isDiagnoseEnable() && 1 != limit) {
			logger.info("构建空间查询条件：\"{}\" {} '{}' ", spatialInfo.getSpatialField(), operation, wkt);
		}
		//设置空间相交约束
    	filter.addFilter(spatialInfo.getSpatialField(), operation, wkt);
    	//添加数据过滤约束条件完善数据过滤约束
        //加入图层设置的过滤条件
		String dataFilterStr = dataSet.getFilter();
		// A filter string starting with Q is passed as a query-filter string; any other text is
		// added as raw SQL. The same rule applies to the extra and label filters below.
		if (StringUtils.isNotEmpty(dataFilterStr)) {
			if(dataFilterStr.startsWith("Q")) {
				filter.addQueryFilterStr(dataFilterStr, 1);
			}else {
				filter.addSQL(dataFilterStr);
			}
		}

		if (StringUtils.isNotBlank(extraFilter)) {
			if (extraFilter.startsWith("Q")) {
				filter.addQueryFilterStr(extraFilter, 1);
			} else {
				// Escaped quotes are unescaped before the text is used as SQL, e.g. name=\"a\"
				// becomes name="a".
				if(extraFilter.indexOf("\\\"") != -1) {
					extraFilter = extraFilter.replaceAll("\\\\\"", "\"");
				}
				filter.addSQL(extraFilter, RELATION.AND);
			}
		}
		if(isVectorCellOrLabelCell == LAYER_TYPE.label) {
	    	//如果是标注，加入图层固有的label过滤条件
			Label label = layer.getLabel();
	    	if(label != null) {
	    		if(StringUtils.isNotBlank(label.getFilter())) {
					if(label.getFilter().startsWith("Q")) {
						filter.addQueryFilterStr(label.getFilter(), 1);
					}else {
						filter.addSQL(label.getFilter(), RELATION.AND);
					}
	    		}
	    	}
		}
    	//添加多级筛选条件
        Integer mainLevel = this.mainLevel;
        // A local copy is used so the field stays null. For example, with mainLevel null and an
        // extent at level 8, levels 8 to 8+down are filtered.
        if(this.mainLevel == null) {
        	mainLevel = extent.getLevel();
        }
        addExtraLevelFilter(filter, mainLevel);
		String sortStr = dataSet.getSortFiled();
		if (sortStr != null && !"".equalsIgnoreCase(sortStr)) {
			// The dataset's sort text must match a QueryFilter.SORT name, or valueOf throws.
			filter.addSorted(sortStr, QueryFilter.SORT.valueOf(dataSet.getSort()));
		}
    	return filter;
	}
	
	/**
	 * Adds one AND clause that ORs the filter expressions of levels beginLevel to beginLevel+down,
	 * so a feature passes if any level in the range would show it.
	 */
	protected void addExtraLevelFilter(QueryFilter filter, int beginLevel) {
    	Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();

		//范围内存在过滤条件为空的非虚拟级别时，不进行级别过滤。
		for (int i = beginLevel; i <= beginLevel + down; i++) {
			ILayerLevel layerLevel=levelMap.get(i);
			if (levelMap.get(i)!=null && !layerLevel.isVirtual()) {
				String filterStr = layerLevel.getFilterExpression();
				// A real level with no filter accepts every feature. Returning here leaves the
				// query unrestricted by level. Virtual levels with empty filters do not trigger
				// this.
				if (StringUtils.isEmpty(filterStr)) {
					return;
				}
			}

		}

		List<String> filters = new ArrayList<>();
        for (int i = beginLevel; i <= beginLevel + down; i++) {
    		if(levelMap.get(i) != null) {
    	        String filterStr = levelMap.get(i).getFilterExpression();
    	        // Expressions equal to 1 = 2 match nothing and are left out; virtual levels are
    	        // included here. For example, begin 5 and down 2 with a>1, 1 = 2, b<3 gives a>1 or
    	        // b<3.
    	        if(StringUtils.isNotEmpty(filterStr) && !"1 = 2".equals(filterStr)) {
    	        	filters.add(filterStr);
    	        }
    		}
        }
        if(!filters.isEmpty()) {
			String filterStr = StringUtils.join(filters, " or ");
			// Double quotes become single quotes in the joined SQL.
			filterStr = filterStr.replace("\"", "'");
            filter.addSQL(filterStr, RELATION.AND);
        }
	}

	public Integer getMainLevel() {
		return mainLevel;
	}

	public void setMainLevel(Integer mainLevel) {
		this.mainLevel = mainLevel;
	}

    public void cancel() {
        // Only sets the flag; nothing here interrupts a query that is already running.
        this.cancel=true;
    }
    public boolean isCancel() {
        return cancel;
    }
}
