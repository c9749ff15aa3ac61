package com.garralin.vtile.model.vector_service;

import com.alibaba.fastjson.JSON;
import com.garralin.vtile.model.Constants;
import com.garralin.vtile.model.ICanStartStop;
import com.garralin.vtile.model.data_service.FieldsConfig;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.garralin.vtile.model.vector_service.dataset.DataSetBean;
import com.garralin.vtile.model.vector_service.dataset.IDataSet;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.model.vector_service.layer.LayerDataBean;
import com.garralin.vtile.model.vector_service.layer.LayerShell;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.model.vector_service.storage.StorageInfoBean;
import com.garralin.vtile.model.vector_service.storage.StorageInfoShell;
import com.garralin.vtile.model.vector_service.utfgrid.IUtfgridInfo;
import com.garralin.vtile.model.vector_service.utfgrid.UtfgridInfoBean;
import com.garralin.vtile.model.vector_service.utfgrid.UtfgridInfoShell;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.spatial.grid.GridManager;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.QuadtreeGrid;
import com.garralin.vtile.spatial.proj.GeometryProject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;

public class VectorServiceShell implements IVectorService {
    protected Client client;
    /**
     * Backing bean: getters read from it and the add*, start/stop and setVersion methods write
     * into it, so it is the state that gets serialized.
     */
    protected VectorServiceBean vectorService;

    /**
     * Keyed by each LayerShell's own id and kept in insertion order, because createLayerMap
     * collects into a LinkedHashMap.
     */
    protected Map<String, ILayer> layerMap;

    /**
     * A null value means no cache is configured; the cache-related getters then return false or
     * null instead of delegating.
     */
    protected ICacheable cacheInfo;

    protected IStorageInfo storageInfo;

    protected IUtfgridInfo utfgridInfo;

    /**
     * The client field is assigned first because createUtfgridInfo and createStorage read the
     * field rather than taking the client as a parameter.
     */
    public VectorServiceShell(Client client, VectorServiceBean vectorService) {
        this.client = client;
        this.vectorService = vectorService;
        this.layerMap = this.createLayerMap(client,vectorService.dataSetMap,vectorService.layerMap);
        this.cacheInfo = this.createCacheInfo(client,vectorService.getCacheInfo());
        this.storageInfo = this.createStorage(vectorService.getStorageInfo());
        this.utfgridInfo=this.createUtfgridInfo(vectorService.getUtfgridInfo());
    }

    /**
     * Returns null when the bean has no UTFGrid section, so the utfgridInfo field can be null.
     */
    private IUtfgridInfo createUtfgridInfo(UtfgridInfoBean utfgridInfo) {
        if(utfgridInfo==null){
            return null;
        }
        IUtfgridInfo iUtfgridInfo=new UtfgridInfoShell(client,utfgridInfo);
        return iUtfgridInfo;
    }

    protected ICacheable createCacheInfo(Client client, CacheInfoBean cacheInfo) {
        if (null == cacheInfo) return null;
        ICacheable cacheShell = new CacheInfoShell(client,cacheInfo);
        return cacheShell;
    }

    /**
     * Builds one LayerShell per LayerBean and hands each one the whole dataset map. The result is
     * keyed by the shell's getId() rather than by the outer map key, so when two beans share an id
     * the later one replaces the earlier one. The Map::putAll combiner is needed only for parallel
     * streams, and this stream is sequential.
     */
    protected Map<String, ILayer> createLayerMap(Client client, Map<String, DataSetBean> dataSetMap,Map<String,LayerBean> layerBeanMap){
        Map<String, ILayer> layerMap =  layerBeanMap.entrySet().stream().map(entry -> {
                    LayerShell layerShell = new LayerShell(client,entry.getValue(), dataSetMap);
                    return layerShell;
            }).collect(LinkedHashMap::new,(map, layerShell) ->{
                ILayer layer=  map.put(layerShell.getId(), layerShell);
            },Map::putAll);
        return layerMap;
    }

    private IStorageInfo createStorage(StorageInfoBean storage) {
        if(null==storage)return null;
        return new StorageInfoShell(client,storage);
    }

    @Override
    public void addStorageInfo(IStorageInfo storageInfo) {
        // Passing null as the update map makes the cache-tile layer info get rebuilt from the
        // current layers.
        addStorageInfo(storageInfo,null);
    }

    @Override
    public void addStorageInfo(IStorageInfo storageInfo, Map<String, LayerDataBean> updateCacheTileInfo) {
        this.storageInfo = storageInfo;
        if(null==storageInfo){
            getBean().setStorageInfo(null);
        }else{
            getBean().setStorageInfo(storageInfo.getBean());
            if(null==updateCacheTileInfo){
                Map<String, LayerDataBean> cacheTileLayerBeanMap = new LinkedHashMap<>();
                this.getLayerMap().forEach((key,layer)->{
                    LayerDataBean tile = new LayerDataBean();
                    tile.setId(layer.getId());
                    String datasvcId = layer.getDataServiceId();
                    if(null!=datasvcId){
                        // auto-created data service ids get their dots replaced by '#'
                        if(datasvcId.startsWith("autocreate_")){
                            // replaceAll takes a regex, so the dot has to be escaped. For example,
                            // "autocreate_a.b" becomes "autocreate_a#b". Ids that lack the prefix
                            // keep their dots.
                            datasvcId = datasvcId.replaceAll("\\.","#");
                        }
                        tile.setDataServiceId(datasvcId);
                        // The key is the rewritten id, so lookups into this map must use the '#'
                        // form for auto-created services.
                        cacheTileLayerBeanMap.put(tile.getDataServiceId(), tile);
                    }
                });
                getBean().setCacheTileLayerInfo(cacheTileLayerBeanMap);
            }else{
                getBean().setCacheTileLayerInfo(updateCacheTileInfo);
            }
        }
    }

    @Override
    public void addUtfgridInfo(IUtfgridInfo utfgridInfo) {
        // Follows the same pattern as addStorageInfo: the field and the bean are updated together,
        // and null clears both.
        this.utfgridInfo=utfgridInfo;
        if(null==utfgridInfo){
            getBean().setUtfgridInfo(null);
        }else{
            getBean().setUtfgridInfo(utfgridInfo.getBean());
        }
    }

    @Override
    public void addCacheInfo(ICacheable cacheInfo) {
        // getCacheInfoBean is called on the argument, so this method needs a non-null cache info.
        this.cacheInfo = cacheInfo;
        getBean().setCacheInfo(cacheInfo.getCacheInfoBean());
    }

    @Override
    public Constants.SERVICE_TYPE getServiceType() {
        return vectorService.serviceType;
    }

    @Override
    public String toJson() {
        // Only the bean is serialized, so changes made through the plain setters below, which
        // touch only the wrapper fields, do not appear here.
        return JSON.toJSON(vectorService).toString();
    }

    @Override
    public String mark() {
        return vectorService.id;
    }

    @Override
    public void start() {
        // start and stop only change the state value held in the bean; no resources are opened or
        // released here.
        vectorService.state = ICanStartStop.STATE_TYPE.run;
    }

    @Override
    public void stop() {
        vectorService.state = ICanStartStop.STATE_TYPE.stop;
    }

    @Override
    public String state() {
        return vectorService.state.name();
    }

    @Override
    public ICanStartStop.STATE_TYPE getState() {
        return vectorService.state;
    }

    @Override
    public void rollback(ICanStartStop.STATE_TYPE state) {
        // Sets the state back to any value the caller passes, such as the state saved before a
        // start or stop attempt.
        vectorService.state = state;
    }

    @Override
    public boolean needDataCache() {
        if(cacheInfo==null){
            return false;
        }
        return cacheInfo.needDataCache();
    }

    @Override
    public boolean needImgCache() {
        if(cacheInfo == null){
            return false;
        }
        return cacheInfo.needImgCache();
    }

    @Override
    public String getImgScript() {
        if(cacheInfo == null){
            return null;
        }
        return cacheInfo.getImgScript();
    }

    @Override
    public String getId() {
        return vectorService.id;
    }

    @Override
    public String getName() {
        return vectorService.name;
    }

    @Override
    public String getVersion() {
        return vectorService.version;
    }

    @Override
    public void setVersion(String version) {
        vectorService.setVersion(version);
    }

    @Override
    public IGridSystem getGridTree() {
        // The grid is looked up again on every call by name, origin and resolutions. If no match
        // is found a RuntimeException is thrown, naming the grid.
        QuadtreeGrid quadtreeGrid = GridManager.getQuadtreeGrid(vectorService.getGridTreeName(), vectorService.getOrigin(), vectorService.getResolutions());
        if (quadtreeGrid == null) {
            throw new RuntimeException("没有找到格网为" + vectorService.gridTreeName);
        }
        return quadtreeGrid;
    }

    @Override
    public String getBbox() {
        return vectorService.bbox;
    }

    @Override
    public Integer getBeginLevel() {
        return vectorService.beginLevel;
    }

    @Override
    public Integer getEndLevel() {
        return vectorService.endLevel;
    }

    @Override
    public Map<String, ILayer> getLayerMap() {
        return layerMap;
    }

    @Override
    public Boolean isSinglelayer() {
        // True only when there is exactly one layer; an empty map gives false.
        return layerMap.entrySet().size() == 1;
    }

    @Override
    public IDataSourceInService getDataCacheSource() {
        if(cacheInfo==null){
            return null;
        }
        return this.cacheInfo.getDataCacheSource();
    }

    @Override
    public IDataSourceInService getImgCacheSource() {
        if(cacheInfo==null){
            return null;
        }
        return this.cacheInfo.getImgCacheSource();
    }

    /**
     * True whenever cache info exists, whatever needDataCache or needImgCache report.
     */
    @Override
    public Boolean allowCache() {
        if(cacheInfo==null){
            return false;
        }
        return true;
    }

    @Override
    public VectorServiceBean getBean() {
        return this.vectorService;
    }

    @Override
    public String getDataScript() {
        if(cacheInfo==null){
            return null;
        }
        return cacheInfo.getDataScript();
    }

    @Override
    public void refresh() {
        // Gathers the data service of every level in every layer. The list is not deduplicated, so
        // a service shared by several levels is refreshed once for each of those levels.
        List<IDataService> dataServices= this.getLayerMap().values().stream().flatMap(layer-> layer.getLevelMap().values().stream()).map(layerlevel->layerlevel.getDataSet().getDataService()).collect(Collectors.toList());
        dataServices.forEach(dataService -> dataService.refresh());
    }

    @Override
    public List<FieldsConfig> getLayerFields(ILayer layer) {
        // Non-vector layers give null. The first level in the level map's iteration order stands
        // for the whole layer, so a vector layer with no levels makes iterator().next() throw
        // NoSuchElementException.
        if(!layer.getLayerType().equals(com.garralin.vtile.spatial.Constants.LAYER_TYPE.VECTOR))return null;
        ILayerLevel layerLevel=layer.getLevelMap().values().iterator().next();
        IDataSet dataSet=layerLevel.getDataSet();
        IDataService dataService=dataSet.getDataService();
        return dataService.getFields();
    }

    @Override
    public String getLayerIdFieldName(ILayer layer) {
        // Uses the same first-level lookup path as getLayerFields and returns the data service's
        // id field name.
        if(!layer.getLayerType().equals(com.garralin.vtile.spatial.Constants.LAYER_TYPE.VECTOR))return null;
        ILayerLevel layerLevel=layer.getLevelMap().values().iterator().next();
        IDataSet dataSet=layerLevel.getDataSet();
        IDataService dataService=dataSet.getDataService();
        return dataService.getIdFieldName();
    }

    @Override
    public String getLayerIdFieldType(ILayer layer) {
        // Uses the same lookup path and returns the type string of the id field.
        if(!layer.getLayerType().equals(com.garralin.vtile.spatial.Constants.LAYER_TYPE.VECTOR))return null;
        ILayerLevel layerLevel=layer.getLevelMap().values().iterator().next();
        IDataSet dataSet=layerLevel.getDataSet();
        IDataService dataService=dataSet.getDataService();
        return dataService.getIdField().getType();
    }

    @Override
    public String getLayerGeometryType(ILayer layer) {
        // Uses the same lookup path and returns the geometry type as its enum constant name.
        if(!layer.getLayerType().equals(com.garralin.vtile.spatial.Constants.LAYER_TYPE.VECTOR))return null;
        ILayerLevel layerLevel=layer.getLevelMap().values().iterator().next();
        IDataSet dataSet=layerLevel.getDataSet();
        IDataService dataService=dataSet.getDataService();
        return dataService.getGeoType().name();
    }

    @Override
    public int[] getOrigin() {
        return vectorService.getOrigin();
    }

    @Override
    public double[] getResolutions() {
        return vectorService.getResolutions();
    }

    @Override
    public List<String> getDataServiceIds() {
        // Returns one entry per dataset bean, so datasets that share a data service produce
        // repeated ids.
        return this.getBean().getDataSetMap().values().parallelStream().map(dataSetBean -> dataSetBean.getDataServiceId()).collect(Collectors.toList());
    }

    @Override
    public ICacheable getCacheInfo() {
        return this.cacheInfo;
    }

    @Override
    public CacheInfoBean getCacheInfoBean() {
        // Unlike the other cache accessors, this one does not check for null, so cache info must
        // be present.
        return this.cacheInfo.getCacheInfoBean();
    }

    @Override
    public Map<String, LayerDataBean> getCacheTileLayers() {
        return vectorService.getCacheTileLayerInfo();
    }

    @Override
    public void drop(String serverName,String styleId) {

    }

    /**
     * Replaces only the wrapper; the bean's cache section stays as it was, unlike with
     * addCacheInfo.
     */
    public void setCacheInfo(ICacheable cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    @Override
    public IStorageInfo getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(IStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    @Override
    public IUtfgridInfo getUtfgridInfo() {
        return utfgridInfo;
    }

    public void setUtfgridInfo(IUtfgridInfo utfgridInfo) {
        this.utfgridInfo = utfgridInfo;
    }

    @Override
    public Document toDocument() {
        // Builds the BSON document by parsing the JSON form of the bean, so it holds exactly what
        // toJson produces.
        return Document.parse(this.toJson());
    }

    @Override
    public Client getClient() {
        return this.client;
    }

    @Override
    public Boolean isExpand() {
        // A missing (null) expanded flag is treated as false.
        Boolean expanded = this.vectorService.isExpanded();
        return null != expanded && expanded== true;
    }

    @Override
    public void setProjConfig(String jsonConfig) {
        // Parses the JSON text into a ProjConfigBean and stores it on the bean, so it is included
        // in later serialization.
        com.garralin.vtile.model.vector_service.ProjConfigBean conf= JSON.parseObject(jsonConfig,com.garralin.vtile.model.vector_service.ProjConfigBean.class);
        this.getBean().setProjConfig(conf);
    }

    @Override
    public com.garralin.vtile.model.vector_service.ProjConfigBean getProjConfig() {
        return this.getBean().getProjConfig();
    }

    @Override
    public ProjectedMapInfo getProjectedMeta() {
        // Returns null unless a projection config exists and its isProject flag is set.
        if(null!=getProjConfig()&&getProjConfig().isProject){
            int tsrid = getProjConfig().tSrid;
            ProjectedMapInfo projInfo = new ProjectedMapInfo();
            projInfo.setDataOriginSrid(vectorService.getSrid());
            projInfo.setSrid(tsrid);
            // The service bbox is transformed from the data's srid to the target srid; the data
            // srid is also recorded as the origin srid.
            String mapExtent = GeometryProject.transformBBox(vectorService.getBbox(),vectorService.getSrid(),tsrid);
            projInfo.setBbox(mapExtent);
            com.garralin.vtile.spatial.grid.Constants.GRID_UNIT gridUnit = com.garralin.vtile.spatial.Constants.getGridUnitBySrid(tsrid);
            com.garralin.vtile.spatial.grid.Constants.GRID_TYPE gridType= com.garralin.vtile.spatial.grid.Constants.GRID_TYPE.tdt;
            // The grid type defaults to tdt and switches to gvtile only when the target unit is
            // meters and the srid is not 3857. For example, 3857 gives "tdt_meter_base512", while
            // any other meter-based srid gives "gvtile_meter_base512".
            if(com.garralin.vtile.spatial.grid.Constants.GRID_UNIT.meter == gridUnit && tsrid != 3857){
                gridType = com.garralin.vtile.spatial.grid.Constants.GRID_TYPE.gvtile;
            }
            String gridTreeName = gridType.name() +"_"+gridUnit.name()+"_base512";
            projInfo.setGridTreeName(gridTreeName);

            // This lookup uses the grid name alone, unlike getGridTree, which also passes the
            // service's origin and resolutions.
            IGridSystem gridSystem = GridManager.getQuadtreeGrid(gridTreeName);
            int[] origin = new int[2];
            // The origin is the grid's top-left corner (minX, maxY), cast to int. The cast
            // truncates toward zero, so -20037508.34 becomes -20037508.
            origin[0]=(int)(gridSystem.getMinX());
            origin[1]=(int)(gridSystem.getMaxY());
            double[] resolutions = gridSystem.getResolutions();
            projInfo.setResolutions(resolutions);
            projInfo.setOrigin(origin);
            return projInfo;
        }
        return null;
    }

}
