/*
 * Builds the stages that cut area label tiles. The level range is split into chunks of up to five
 * levels and each chunk becomes one consume stage. For each chunk the source table's id range is
 * split into five slices, each read by its own sub-consumer and cut handler with a query filter
 * that joins the dataset filter, the id range, the label filter and the level filters. All slices
 * of a chunk share one buffer that encodes point features and writes them through the saver.
 * success(), error() and cancel() defer to the parent task.
 */
package com.garralin.vtile.tiledispatch.task.task;

import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.Label;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.MongodbDataSource;
import com.garralin.vtile.resources.datasource.db.DbDataSource;
import com.garralin.vtile.resources.datatable.IField;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.sql.jdbc.IJDBCGenericDao;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.tiledispatch.consumer.ITileConsumer;
import com.garralin.vtile.tiledispatch.consumer.abstractclass.AbstractDataConsumer;
import com.garralin.vtile.tiledispatch.consumer.abstractclass.SubDataConsumer;
import com.garralin.vtile.tiledispatch.consumer.buffer.IDataBuffer;
import com.garralin.vtile.tiledispatch.consumer.buffer.VarintWriterBuffer;
import com.garralin.vtile.tiledispatch.consumer.handler.FeatureTileCutHandler;
import com.garralin.vtile.tiledispatch.consumer.saver.endocer.FeatureTileDocumentEncoder;
import com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager;
import com.garralin.vtile.tiledispatch.task.stage.ITaskStage;
import com.garralin.vtile.tiledispatch.task.stage.TileConsumeStage;
import com.garralin.vtile.transform.cell.AreaLabelCutCell;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.enums.LAYER_TYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AreaLabelCutTask extends TileLayerCutTask {

    /**
     * Added to a chunk's start level, so one chunk spans up to five levels.
     */
    public static final int CUT_INTERVAL = 4;

    /**
     * Overwritten by every createConsumer() call, so it holds the data source of the last chunk
     * built.
     */
    DbDataSource dbDataSource;

    public AreaLabelCutTask(String name, ILayer layer, IGridSystem grid, MongodbDataSource dataSource, Integer beginLevel, Integer endLevel) {
        super(name, layer, grid, dataSource, beginLevel, endLevel, LAYER_TYPE.label);
    }

    @Override
    protected void buildStages() {

        int interval = CUT_INTERVAL;
        int end = beginLevel;
        ITaskStage stage = null;
        // Example, levels 0 to 12: chunks 0-4, 5-9 and 10-12; levels 0 to 6: 0-4 leaves only 2
        // levels, so the whole range 0-6 is one stage.
        for (int start = beginLevel; start <= endLevel; start = end + 1) {
            end = (start + interval) < endLevel ? (start + interval) : endLevel;
            //如果末级别剩余层级小于等于2, 则整体作为一个阶段
            if (endLevel - end <= 2) {
                end = endLevel;
            }
            ITileConsumer tileConsumer = createConsumer(start, end);
            String consumeStageName = "生产" + start + "至" + end + "级别面注记瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(cutLogger);
            stages.add(stage);
        }
    }

    private ITileConsumer createConsumer(int startLevel, int endLevel) {
        //1.设置切片相关参数
        AreaLabelCutCell cutterCell = new AreaLabelCutCell(layer, grid, startLevel);
        // The cell starts at startLevel and is given the number of further levels in the chunk.
        cutterCell.setDown(endLevel - startLevel);

        // The dataset and table come from the chunk's start level, which must have an entry in the
        // level map.
        ILayerLevel layerLevel = layer.getLevelMap().get(startLevel);
        IDataSet dbDataSet = layerLevel.getDataSet();
        dbDataSource = (DbDataSource) dbDataSet.getDataSource().getBean();
        ITable table = null;
        try {
            table = dbDataSet.getDataService().getTable();
        } catch (Exception e) {
            throw new ServerException(e.getMessage());
        }
        IJDBCGenericDao ijdbcGenericDao = dbDataSource.genericDao();
        String tablename = table.getTablename();
        String idField = table.getOriginIdField();
        // Min and max are taken over the whole table, ignoring the dataset and level filters.
        String sql = "select min(" + idField + ") as minid, max(" + idField + ") as maxid from " + tablename;
        List<Map<String, Object>> maps = ijdbcGenericDao.queryBySql(sql, null);
        Map<String, Object> minmaxMap = maps.get(0);
        // Some databases return the alias in upper case, so the lower case key is tried first,
        // then the upper case one.
        Object minValue = minmaxMap.containsKey("minid") ? minmaxMap.get("minid") : minmaxMap.get("MINID");
        Object maxValue = minmaxMap.containsKey("maxid") ? minmaxMap.get("maxid") : minmaxMap.get("MAXID");
        // An empty table has no min or max; both then read as 0 and every range finds no rows.
        String MINID = minValue == null ? "0" : minValue.toString();
        String MAXID = maxValue == null ? "0" : maxValue.toString();
        Long minId = Long.valueOf(MINID);
        Long maxId = Long.valueOf(MAXID);
        int split = 5;//切分个数
        // Example, ids 1 to 100: interval 19, slices [1,20), [20,39), [39,58), [58,77) and
        // [77,101); the last slice ends at max+1 and takes the remainder. If max-min is below 5
        // the interval is 0, the first four slices are empty and the last one covers all rows.
        long interval = (maxId - minId) / split;//每一段的大小

        //2.设置存储相关参数

        IDataBuffer<Object[]> dataBuffer = new VarintWriterBuffer(saver, new FeatureTileDocumentEncoder(),
                grid, table, LAYER_TYPE.label, Constants.GEO_TYPE.POINT);
        //3.设置数据消费者
        List<SubDataConsumer> subDataConsumers = new ArrayList<>(split);
        long current = minId;
        for (int i = 0; i < split; i++) {
            long endId = (i == split - 1) ? maxId + 1 : current + interval;
            String extraFilter = idField + " >= " + current + " and " + idField + " < " + endId;
            QueryFilter filter = buildFilter(dbDataSet, startLevel, endLevel, extraFilter);
            // Each slice gets its own new executor but shares the cutter cell, saver and buffer.
            FeatureTileCutHandler handlerStream = new FeatureTileCutHandler(TileDispatchTaskManager.getInstance().getNewExecutor(), 1,
                    grid, (ITileCutterCell) cutterCell, saver, dataBuffer);
            handlerStream.setResume(resume);

            //设置子消费者
            SubDataConsumer consumer = new SubDataConsumer(table, handlerStream, filter, null);
            // Sub-consumers are initialized here, while stages are built, before any stage
            // executes.
            consumer.init();
            subDataConsumers.add(consumer);
            current = endId;
        }

        //4.构建数据消费者
        ITileConsumer tileConsumer = new AbstractDataConsumer(subDataConsumers, dataBuffer);
        // Uses the log pool held when buildStages() runs.
        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }

    /**
     * These overrides only delegate to the parent.
     */
    @Override
    public void success() throws Exception {
        super.success();
    }

    @Override
    public void error() {
        super.error();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * Joins in order: output fields mapped to their origin names, the dataset filter, the extra
     * filter, the label filter, the level filters and the sort. A string starting with "Q" goes in
     * as a query filter string, any other as SQL; the dataset filter is added without a relation,
     * the extra and label filters with AND.
     */
    public QueryFilter buildFilter(IDataSet dataSet, int beginLevel, int endLevel, String extraFilter) {
        // 1.输出字段
        QueryFilter filter = new QueryFilter();
        List<String> nameList = new ArrayList<>();
        for (String fieldName : dataSet.getFieldsArr()) {
            IField field = dataSet.getFieldsMap().get(fieldName);
            nameList.add(field.getOriginFieldName());
        }
        filter.setOutputFieldNames(nameList.toArray(new String[nameList.size()]));

        // 2.dataSet自身过滤条件
        String filterStr = dataSet.getFilter();
        if (StringUtils.isNotEmpty(filterStr)) {
            // Only the dataset filter and the level filters get double quotes swapped for single
            // ones; the extra and label filters are passed unchanged.
            filterStr = filterStr.replace("\"", "'");
        }
        if (filterStr != null && !"".equalsIgnoreCase(filterStr)) {
            if (filterStr.startsWith("Q")) {
                filter.addQueryFilterStr(filterStr, 1);
            } else {
                filter.addSQL(filterStr);
            }
        }

        // 3.输入的过滤条件
        if (extraFilter != null && !"".equalsIgnoreCase(extraFilter)) {
            if (extraFilter.startsWith("Q")) {
                filter.addQueryFilterStr(extraFilter, 1);
            } else {
                filter.addSQL(extraFilter, com.garralin.vtile.resources.command.Constants.RELATION.AND);
            }
        }

        // 4.关联标注图层过滤条件
        Label label = layer.getLabel();
        if (label != null && label.getFilter() != null && !"".equalsIgnoreCase(label.getFilter())) {
            if (label.getFilter().startsWith("Q")) {
                filter.addQueryFilterStr(label.getFilter(), 1);
            } else {
                filter.addSQL(label.getFilter(), com.garralin.vtile.resources.command.Constants.RELATION.AND);
            }

        }

        // 5.增加层级过滤条件
        addExtraLevelFilter(filter, beginLevel, endLevel);

        // 6.排序
        String sortStr = dataSet.getSortFiled();
        if (sortStr != null && !"".equalsIgnoreCase(sortStr)) {
            // getSort() must match a QueryFilter.SORT constant name or valueOf throws
            // IllegalArgumentException.
            filter.addSorted(sortStr, QueryFilter.SORT.valueOf(dataSet.getSort()));
        }
        return filter;
    }

    /**
     * If any real, non-virtual level in the range has no filter expression, that level takes every
     * row, so no level filter is added. Otherwise the non-empty expressions are joined with "or".
     * "1 = 2" marks a level that matches nothing and is added alone only when no other expression
     * exists. Example: levels 5 to 7 with "a", "1 = 2", "b" give "a or b".
     */
    protected void addExtraLevelFilter(QueryFilter filter, int beginLevel, int endLevel) {

        Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();

        //判断客户端是否指定了层级过滤条件
        for (int i = beginLevel; i <= endLevel; i++) {
            ILayerLevel layerLevel = levelMap.get(i);
            if (levelMap.get(i) != null && !layerLevel.isVirtual()) {
                String filterStr = layerLevel.getFilterExpression();
                if (StringUtils.isEmpty(filterStr)) {
                    return;
                }
            }
        }

        List<String> filters = new ArrayList<>();
        boolean matchesNothing = false;
        // This pass also collects expressions from virtual levels, which the check above skips.
        for (int i = beginLevel; i <= endLevel; i++) {
            if (levelMap.get(i) != null) {
                String filterStr = levelMap.get(i).getFilterExpression();
                if (StringUtils.isNotEmpty(filterStr) && !"1 = 2".equals(filterStr)) {
                    filters.add(filterStr);
                } else if ("1 = 2".equals(filterStr)) {
                    matchesNothing = true;
                }
            }
        }
        if (!filters.isEmpty()) {
            String filterStr = StringUtils.join(filters, " or ");
            filterStr = filterStr.replace("\"", "'");
            filter.addSQL(filterStr);
        } else if (matchesNothing) {
            filter.addSQL("1 = 2");
        }
    }
}
