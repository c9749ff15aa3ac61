/*
 * Serves one vector tile on demand. It resolves the quadtree grid for the service, turns level, x
 * and y into a grid extent, and hands that extent to a tile cutter cell. A named layer gets a cell
 * for that layer alone; without a layer name the whole service is cut through a cell that shares
 * this object's fixed thread pool. The tile's bytes are taken from the cut result.
 */
package com.garralin.vtile.transform.service.impl;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.spatial.grid.GridManager;
import com.garralin.vtile.spatial.grid.QuadtreeGrid;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.cell.LayerTileCutterCell;
import com.garralin.vtile.transform.cell.ServerTileCutterCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.enums.LAYER_TYPE;
import com.garralin.vtile.transform.service.ITileDataService;
import com.garralin.vtile.transform.tools.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 瓦片图层切割服务实现
 */
public class TileDataService implements ITileDataService {

    Logger logger = LoggerFactory.getLogger(TileDataService.class);
    /**
     * Created once in the constructor and shared by every whole-service cell this object builds.
     */
    protected ExecutorService executorService;
    private boolean bDiagnose = Log4jUtil.isDiagnoseEnable();

    public TileDataService(int threadCount) {
        executorService = Executors.newFixedThreadPool(threadCount, new NamedThreadFactory("RealtimeTileThread"));
    }

    /**
     * The type string must match a LAYER_TYPE constant name exactly, since valueOf throws
     * IllegalArgumentException otherwise; an empty type means all. Levels below the grid's first
     * level return an empty array without cutting.
     */
    @Override
    public byte[] getData(IVectorService service, String layerName, String type,
                          String gridstr, Integer x, Integer y, Integer level, String filter, Boolean _cut,
                          Integer start, Integer limit) throws Exception {

        LAYER_TYPE layerType = LAYER_TYPE.all;
        if (StringUtils.isNotEmpty(type)) {
            layerType = LAYER_TYPE.valueOf(type);
        }
        boolean isProject = null != service.getProjConfig() && service.getProjConfig().isProject;

        QuadtreeGrid grid = GridManager.getQuadtreeGrid(gridstr, service.getOrigin(), service.getResolutions());
        // A projected service replaces the grid built from origin and resolutions with its
        // projected grid tree.
        if(isProject)
            grid = (QuadtreeGrid) service.getProjectedMeta().getGridTree();

        if (level < grid.getBeginLevel()) {
            return new byte[0];
        }
        GridExtent extent = grid.getGridExtent(level, x, y);
        ITileCutterCell<GridExtent, List<Object[]>> serverCell = getCell(service, layerName, layerType);
        serverCell.setMainLevel(level);
        serverCell.init();
        TileCutOptions options = new TileCutOptions();
        options.setExtraSqlFilter(filter);
        options.setStart(start);
        options.setLimit(limit);
        options.setLimitMark(true);

        List<Object[]> data = serverCell.cut(extent, options);

        byte[] returnData;
        // The tile bytes are the second element of the first returned row; no rows gives an empty
        // array.
        if (data != null && !data.isEmpty())
            returnData = (byte[]) data.get(0)[1];
        else
            returnData = new byte[0];
        logger.debug("请求返回大小 " + returnData.length);
        return returnData;
    }

    /**
     * Label requests resolve to the base layer because the label suffix is removed before lookup,
     * while the LAYER_TYPE is passed on to the cell. An unknown layer throws.
     */
    private ITileCutterCell<GridExtent, List<Object[]>> getCell(IVectorService service, String layerName, LAYER_TYPE type) {
        if (StringUtils.isNotEmpty(layerName)) {
            layerName = layerName.replace(LayerBean.LABEL_SUFFIX, "");
            ILayer layer = service.getLayerMap().get(layerName);
            if (layer == null) {
                throw new RuntimeException("未找到图层 : " + layerName);
            }
            LayerTileCutterCell layerTileCutterCell = new LayerTileCutterCell(layer, type);
            layerTileCutterCell.setMapService(service);
            return layerTileCutterCell;
        }
        return new ServerTileCutterCell(service, executorService, type);
    }
}
