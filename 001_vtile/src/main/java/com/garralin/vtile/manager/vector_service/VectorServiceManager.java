/*
 * Manages vector tile services: it registers, updates, renames and removes their metadata, and
 * turns a stored service into an expanded JSON description. getJSON looks up a service and passes
 * it to toExpandedJson, which serializes the service bean and then runs a fixed chain of private
 * helpers to enrich that JSON. These helpers add grid, label-layer, field, storage, cache,
 * UTF-grid and projection details. rename and unRegisterCascade reach beyond the metadata: through
 * the client's style manager they update or remove the styles whose ownServer is the service id.
 * They also rename or drop the service's storage and UTF-grid storage, and cascade removal clears
 * the per-style tile cache.
 */
package com.garralin.vtile.manager.vector_service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.vtile.dao.IMetaDataDao;
import com.garralin.vtile.dao.vector_service.VectorServiceDao;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.manager.abstractclass.ServiceManager;
import com.garralin.vtile.manager.style.IStyleManager;
import com.garralin.vtile.model.Constants;
import com.garralin.vtile.model.data_service.FieldsConfig;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_service.tileInfo.IFeatureTileInfo;
import com.garralin.vtile.model.style.IStyleService;
import com.garralin.vtile.model.vector_service.ICacheable;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.ProjConfigBean;
import com.garralin.vtile.model.vector_service.ProjectedMapInfo;
import com.garralin.vtile.model.vector_service.VectorServiceBuilder;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.model.vector_service.layer.LayerDataBean;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.utfgrid.IUtfgridInfo;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.spatial.grid.IGridSystem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorServiceManager extends ServiceManager<IVectorService, VectorServiceBuilder> implements IVectorServiceManager {
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Root name handed to the base manager together with the bean builder.
     */
    protected static final String MANAGER_ROOT = "vector_service";

    /**
     * 无参构造器
     */
    public VectorServiceManager() {
        super(new VectorServiceBuilder(), MANAGER_ROOT);
    }


    /**
     * Creates the DAO lazily on first use and calls init() before storing it in the field, so a
     * failing init leaves the field null and the next call tries again.
     */
    @Override
    protected IMetaDataDao<IVectorService> getMetaDataDao() throws Exception {
        if (this.metaDataDao == null) {
            VectorServiceDao metaDataDao = new VectorServiceDao(idFieldName, beanBuilder, table, client, managerRoot, readOnly, this);
            metaDataDao.init();
            this.metaDataDao = metaDataDao;
        }

        return this.metaDataDao;
    }

    /**
     * 注册服务
     * @param vectorService
     * @throws Exception
     */
    @Override
    public void register(IVectorService vectorService) throws Exception {
        // Runs the overridable validation hook, which is empty here, before the base class stores
        // the service.
        checkInvalid(vectorService);
        super.doAdd(vectorService);
    }

    protected void checkInvalid(IVectorService vectorService) {

    }


    @Override
    public IVectorService get(String id) {
        IVectorService service = super.get(id);
        return service;
    }


    /**
     * 根据服务名称获取服务JSON
     *
     * @param id
     * @return
     */
    @Override
    public String getJSON(String id) {
        // Start time is only taken when diagnostics are on; the elapsed time below is computed
        // under the same check.
        long queryStart = 0;
        if (Log4jUtil.isDiagnoseEnable()) {
            queryStart = System.currentTimeMillis();
            logger.info(Log4jUtil.MARKER_DIAG, "服务 ({}) JSON查询开始", id);
        }

        IVectorService vectorService = get(id);
        if (vectorService == null) {
            if (Log4jUtil.isDiagnoseEnable()) {
                logger.info(Log4jUtil.MARKER_DIAG, "服务 ({}) JSON查询结束, 返回null（未找到元数据）", id);
            }
            // A missing service yields null rather than an exception, so callers must handle a
            // null JSON string.
            return null;
        }
        if (Log4jUtil.isDiagnoseEnable()) {
            double querySeconds = (System.currentTimeMillis() - queryStart) * 1.0 / 1000;
            logger.info(Log4jUtil.MARKER_DIAG, "服务 ({}) JSON查询结束, 耗时: {} s", id, String.format("%.3f", querySeconds));
        }

        return toExpandedJson(vectorService);
    }

    /**
     * The helper order matters: addLabelLayer replaces "layerMap" with a rebuilt map that includes
     * the extra label-only entries, and addFiledsAndStorageToLayers then walks that rebuilt map,
     * so swapping them would leave label layers without fields or storage.
     */
    public String toExpandedJson(IVectorService vectorService) {
        JSONObject jsonService = (JSONObject) JSON.toJSON(vectorService.getBean());

        // 添加金字塔网格信息
        this.addGrid(jsonService, vectorService);

        //添加标注图层
        this.addLabelLayer(jsonService, vectorService);
        // 添加 存储和字段信息
        this.addFiledsAndStorageToLayers(jsonService, vectorService);

        IStorageInfo storageInfo = vectorService.getStorageInfo();
        if (storageInfo != null) {
            addStorageInfoToService(jsonService, storageInfo);
        }

        ICacheable cacheInfo = vectorService.getCacheInfo();
        if (cacheInfo != null) {
            addCacheInfoToService(jsonService, cacheInfo);
        }

        IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
        if (utfgridInfo != null) {
            addUtfgridInfoToService(jsonService, utfgridInfo);
        }

        // Marks the output as the enriched form rather than the plain bean JSON.
        jsonService.put("expanded", true);
        ProjConfigBean projConfig = vectorService.getProjConfig();
        // Projection metadata is emitted only when a projection config exists and its isProject
        // flag is set.
        if (null != projConfig && projConfig.isProject) {
            jsonService.put("projectedMeta", getProjMetaJson(vectorService.getProjectedMeta()));
        }

        // With circular reference detection disabled, fastjson writes an object that appears more
        // than once in full each time instead of emitting "$ref" references.
        return JSON.toJSONString(jsonService, SerializerFeature.DisableCircularReferenceDetect);
    }

    private JSONObject getProjMetaJson(ProjectedMapInfo projectMeta) {
        JSONObject json = new JSONObject();
        json.put("srid", projectMeta.getSrid());
        json.put("dataOriginSrid", projectMeta.getDataOriginSrid());
        json.put("bbox", projectMeta.getBbox());
        json.put("gridTree", projectMeta.getGridTreeName());
        json.put("origin", projectMeta.getOrigin());
        json.put("resolutions", projectMeta.getResolutions());
        return json;
    }

    /**
     * Errors here, such as a missing grid tree, are logged and swallowed, so the JSON is still
     * produced without origin or resolutions.
     */
    private void addGrid(JSONObject jsonService, IVectorService vectorService) {
        try {
            // When the service already has both an origin and resolutions, the grid-derived values
            // are not added.
            if (vectorService.getOrigin() != null && vectorService.getResolutions() != null) return;
            IGridSystem gridSystem = vectorService.getGridTree();
            int[] origin = new int[2];
            // Origin is the grid's top-left corner truncated to int, e.g. minX -20037508.34 and
            // maxY 20037508.34 become [-20037508, 20037508].
            origin[0] = (int) gridSystem.getMinX();
            origin[1] = (int) gridSystem.getMaxY();//左上原点
            double[] resolutions = gridSystem.getResolutions();
            jsonService.put("origin", origin);
            jsonService.put("resolutions", resolutions);
        } catch (Exception ex) {
            logger.warn("添加金字塔信息失败", ex);
        }
    }

    /**
     * Rebuilds "layerMap" in the service's own layer order. For a cached tile layer whose id
     * differs from the layer's id, it records cache id -> layer id in "cacheLayerMap". Layers
     * present only in the bean JSON are dropped.
     */
    private void addLabelLayer(JSONObject jsonService, IVectorService vectorService) {
        Map<String, ILayer> layerMap = vectorService.getLayerMap();
        JSONObject jsonLayerMap = jsonService.getJSONObject("layerMap");
        JSONObject cacheLayerMap = new JSONObject(new LinkedHashMap<>());
        Map<String, LayerDataBean> cacheTileLayers = vectorService.getCacheTileLayers();
        Iterator<ILayer> iterator = layerMap.values().iterator();
        JSONObject resultLayerMap = new JSONObject(new LinkedHashMap<>());
        while (iterator.hasNext()) {
            ILayer layer = iterator.next();
            Boolean hasCacheLayer = false;
            LayerDataBean cacheLayer = null;
            if (cacheTileLayers != null) {
                // Cached tile layers are keyed by the layer's data service id, not by layer id.
                cacheLayer = cacheTileLayers.get(layer.getDataServiceId());
            }
            // Only a cached layer with a different id needs a mapping entry; an identical id maps
            // to itself implicitly.
            if (cacheLayer != null && !cacheLayer.getId().equals(layer.getId())) {
                cacheLayerMap.put(cacheLayer.getId(), layer.getId());
                hasCacheLayer = true;
            }

            // If the bean JSON has no entry for this id, a null value is stored under it.
            resultLayerMap.put(layer.getId(), jsonLayerMap.get(layer.getId()));
            // Point labels stay on the original layer. For any other label type, a separate
            // label-only layer keyed by id plus LABEL_SUFFIX is added, and the label is stripped
            // from the original entry.
            if (layer.getLabel() != null && layer.getLabel().getType() != Constants.LABEL_TYPE.point) {// 添加注记图层
                JSONObject layerObj = (JSONObject) JSON.toJSON(layer.getBean());
                layerObj.put("labelOnly", true);
                layerObj.put("id", layer.getId() + LayerBean.LABEL_SUFFIX);
                resultLayerMap.put(layer.getId() + LayerBean.LABEL_SUFFIX, layerObj);
                if (hasCacheLayer) {
                    // The label-only layer gets its own cache mapping, built by adding the same
                    // suffix to both ids.
                    cacheLayerMap.put(cacheLayer.getId() + LayerBean.LABEL_SUFFIX, layer.getId() + LayerBean.LABEL_SUFFIX);
                }

                JSONObject mapLayer = resultLayerMap.getJSONObject(layer.getId());
                if (mapLayer != null) {
                    // 非点类型不需要在外面进行注记渲染
                    mapLayer.put("haveLabel", false);
                    mapLayer.remove("label");
                }

            }
        }
        jsonService.put("layerMap", resultLayerMap);
        jsonService.put("cacheLayerMap", cacheLayerMap);

    }

    /**
     * Adds the UTF-grid bean, plus its storage when present, in the same shape
     * addStorageInfoToService uses for the service storage.
     */
    private void addUtfgridInfoToService(JSONObject jsonService, IUtfgridInfo utfgridInfo) {
        JSONObject utfObj = (JSONObject) JSON.toJSON(utfgridInfo.getBean());
        IStorageInfo storageInfo = utfgridInfo.getStorageInfo();
        if (storageInfo != null) {
            JSONObject storageJsonObj = (JSONObject) JSON.toJSON(storageInfo.getDataSource().getBean());
            storageJsonObj.put("storageName", storageInfo.getStorageName());
            storageJsonObj.put("startLevel", storageInfo.getStartLevel());
            storageJsonObj.put("endLevel", storageInfo.getEndLevel());
            storageJsonObj.put("completed", storageInfo.isCompleted());
            storageJsonObj.put("dataSourceId", storageInfo.getBean().getDataSourceId());
            utfObj.put("storageInfo", storageJsonObj);
        }
        jsonService.put("utfgridInfo", utfObj);
    }

    /**
     * The two cache source beans are included only when set, but both source ids are read from the
     * cache info bean regardless.
     */
    private void addCacheInfoToService(JSONObject jsonService, ICacheable cacheInfo) {
        JSONObject obj = new JSONObject();
        if (cacheInfo.getDataCacheSource() != null) {
            obj.put("dataCacheSource", cacheInfo.getDataCacheSource().getBean());
        }
        if (cacheInfo.getImgCacheSource() != null) {
            obj.put("imgCacheSource", cacheInfo.getImgCacheSource().getBean());
        }
        obj.put("needDataCache", cacheInfo.needDataCache());
        obj.put("needImgCache", cacheInfo.needImgCache());
        obj.put("imgScript", cacheInfo.getImgScript());
        obj.put("dataScript", cacheInfo.getDataScript());
        obj.put("dataCacheSourceId", cacheInfo.getCacheInfoBean().getDataCacheSourceId());
        obj.put("imgCacheSourceId", cacheInfo.getCacheInfoBean().getImgCacheSourceId());

        jsonService.put("cacheInfo", obj);
    }

    /**
     * Storage JSON starts from the data source bean and adds the storage name, level range,
     * completion flag and data source id.
     */
    private void addStorageInfoToService(JSONObject jsonService, IStorageInfo storageInfo) {
        JSONObject storageJsonObj = (JSONObject) JSON.toJSON(storageInfo.getDataSource().getBean());
        storageJsonObj.put("storageName", storageInfo.getStorageName());
        storageJsonObj.put("startLevel", storageInfo.getStartLevel());
        storageJsonObj.put("endLevel", storageInfo.getEndLevel());
        storageJsonObj.put("completed", storageInfo.isCompleted());
        storageJsonObj.put("dataSourceId", storageInfo.getBean().getDataSourceId());
        jsonService.put("storageInfo", storageJsonObj);
    }

    /**
     * Each entry in the rebuilt layerMap gets field, geometry and id-field details, plus feature
     * tile and storage info from the layer's data service. A layer id with no matching service
     * layer aborts the whole conversion with a RuntimeException.
     */
    private void addFiledsAndStorageToLayers(JSONObject jsonService, IVectorService vectorService) {
        // 添加layer表字段信息
        JSONObject layerMap = jsonService.getJSONObject("layerMap");
        layerMap.forEach((layerName, layer) -> {
            String name = layerName;
            // Label-only entries map back to their base layer by dropping the trailing three
            // characters of the key.
            if (layerName.endsWith(LayerBean.LABEL_SUFFIX)) {
                name = layerName.substring(0, layerName.length() - 3);
            }
            ILayer iLayer = vectorService.getLayerMap().get(name);
            if (iLayer == null) {
                throw new RuntimeException("服务中未找到图层: " + name);
            }
            List<FieldsConfig> fieldsConfigs = vectorService.getLayerFields(iLayer);
            String idFieldName = vectorService.getLayerIdFieldName(iLayer);
            String ideFieldType = vectorService.getLayerIdFieldType(iLayer);
            String geometryType = vectorService.getLayerGeometryType(iLayer);
            //注记图层的面类型按点类型输出
            if (layerName.endsWith(LayerBean.LABEL_SUFFIX)) {
                // contains also matches multi-part polygon type names, so all polygon label layers
                // are reported as POINT.
                if (geometryType.contains("POLYGON")) {
                    geometryType = com.garralin.vtile.spatial.Constants.GEO_TYPE.POINT.name();
                }
            }
            JSONObject jsonLayer = (JSONObject) layer;
            jsonLayer.put("fields", fieldsConfigs);
            jsonLayer.put("geometryType", geometryType);
            jsonLayer.put("idField", idFieldName);
            jsonLayer.put("idFieldType", ideFieldType);

            // 添加layer存储信息
            IDataService dataService = iLayer.getLevelMap().values().iterator().next().getDataSet().getDataService();

            IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
            if (featureTileInfo != null) {
                //移除featureTileInfo中的storageInfo对象
                JSONObject featureTileInfoObj = (JSONObject) JSON.toJSON(featureTileInfo.getBean());
                // The tile info's own storage object is dropped from its JSON; layer storage is
                // reported separately below.
                featureTileInfoObj.remove("storageInfo");
                jsonLayer.put("featureTileInfo", featureTileInfoObj);
            }

            IStorageInfo storageInfo = dataService.getStorageInfo();
            // Returning here only skips the rest of this layer, because the lambda's return acts
            // like continue.
            if (storageInfo == null) return;

            String storageName = storageInfo.getStorageName();
            // Label-only layers point at the label storage name, and a layer with no such name
            // gets no storageInfo.
            if (layerName.endsWith(LayerBean.LABEL_SUFFIX)) {
                storageName = storageInfo.getLabelStorageName();
            }
            if (storageName == null) return;

            JSONObject storageJsonObj = (JSONObject) JSON.toJSON(storageInfo.getDataSource().getBean());
            storageJsonObj.put("storageName", storageName);
            storageJsonObj.put("startLevel", storageInfo.getStartLevel());
            storageJsonObj.put("endLevel", storageInfo.getEndLevel());
            storageJsonObj.put("completed", storageInfo.isCompleted());
            storageJsonObj.put("dataSourceId", storageInfo.getBean().getDataSourceId());
            jsonLayer.put("storageInfo", storageJsonObj);
        });
    }

    /**
     * 取消注册指定服务
     *
     * @param id
     */
    @Override
    public void unRegister(String id) throws Exception {
        super.doRemove(id);
    }


    /**
     * 更新服务信息
     *
     * @param vectorService
     * @throws Exception
     */
    @Override
    public void update(IVectorService vectorService) throws Exception {
        checkInvalid(vectorService);
        super.doUpdate(vectorService);
    }

    @Override
    public boolean checkVersion(String id, String version) {
        // Returns false for an unknown service. Because Objects.equals is used, a null version
        // matches a service whose version is also null.
        IVectorService vectorService = get(id);
        if (vectorService != null) {
            return Objects.equals(version, vectorService.getVersion());
        }
        return false;
    }

    @Override
    public void rename(String oldName, String newName) throws Exception {
        // Fails if the old name is unknown or the new name is already taken, before anything is
        // changed.
        IVectorService old = get(oldName);
        if (old == null)
            throw new RuntimeException("服务 " + oldName + " 不存在");

        IVectorService newService = get(newName);

        if (newService != null)
            throw new RuntimeException("服务 " + newName + " 已存在");

        IStyleManager styleManager = client.getStyleManager();
        QueryFilter filter = new QueryFilter();
        filter.addFilter("ownServer", com.garralin.vtile.resources.command.Constants.OPERATION.EQ, oldName);
        // Styles are linked to a service by their ownServer value, so each one is re-pointed to
        // the new name.
        List<IStyleService> styles = styleManager.list(filter);
        //将vt_style也重命名
        for (IStyleService style : styles) {
            style.getBean().setOwnServer(newName);
            styleManager.update(style);
        }

        IStorageInfo storageInfo = old.getStorageInfo();
        if (storageInfo != null) {
            // Both the main and the label storage are renamed to follow the service name.
            storageInfo.rename(newName);
            storageInfo.renameLabel(newName);
        }

        IUtfgridInfo utfgridInfo = old.getUtfgridInfo();
        if (utfgridInfo != null) {
            IStorageInfo utfStorageInfo = utfgridInfo.getStorageInfo();
            if (utfStorageInfo != null) {
                // UTF-grid storage follows the "<name>_utfgrid" naming, e.g. renaming to "roads"
                // gives "roads_utfgrid".
                utfStorageInfo.rename(newName + "_utfgrid");
            }
        }

        // The old record is removed while the bean still carries the old id, then the same object
        // is re-added under the new id.
        unRegister(oldName);
        old.getBean().setId(newName);
        register(old);
    }

    /**
     * 级联取消注册服务（包含数据删除）
     *
     * @param id
     * @throws Exception
     */
    @Override
    public void unRegisterCascade(String id) throws Exception {
        // Deletes data first: service storage and UTF-grid storage are dropped before any metadata
        // is touched.
        IVectorService service = get(id);
        IStorageInfo storageInfo = service.getStorageInfo();
        if (storageInfo != null) //删除数据
            storageInfo.drop();
        IUtfgridInfo utfgridInfo = service.getUtfgridInfo();
        if (utfgridInfo != null) {
            IStorageInfo utfStorageInfo = utfgridInfo.getStorageInfo();
            if (utfStorageInfo != null) {
                utfStorageInfo.drop();
            }
        }

        IStyleManager styleManager = client.getStyleManager();
        QueryFilter filter = new QueryFilter();
        filter.addFilter("ownServer", com.garralin.vtile.resources.command.Constants.OPERATION.EQ, id);
        List<IStyleService> styles = styleManager.list(filter);
        //移除服务的样式
        String[] styleIds = styles.stream().map(style -> style.getId()).toArray(String[]::new);

        //清除服务的切片缓存
        ICacheable cacheInfo = service.getCacheInfo();
        if (cacheInfo != null) {
            for (String styleId : styleIds) {
                cacheInfo.drop(id, styleId);
            }
        }
        styleManager.remove(styleIds);

        // The service metadata is removed last, after its data, cache and styles.
        unRegister(id);
    }

    @Override
    public String getCachedKeys() {
        // Returns null when no table exists; otherwise returns the table's keys as a JSON array
        // string.
        if (null == this.table) {
            return null;
        }
        List<String> keys = this.table.keySet();
        return JSON.toJSONString(keys);
    }
}
