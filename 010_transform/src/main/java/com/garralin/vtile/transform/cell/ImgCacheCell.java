/*
 * Warms a map server's image cache. cut treats the incoming grid extent as a render request: it
 * builds one or four tile URLs from a template and sends a GET for each through MapServerAccess.
 * No result is returned; the server-side cache is the effect, and failures surface as exceptions.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.manager.node.INodeManager;
import com.garralin.vtile.model.node.INodeService;
import com.garralin.vtile.model.node.NodeQuery;
import com.garralin.vtile.model.node.NodeType;
import com.garralin.vtile.service.mapserver.MapServerAccess;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.options.TileCutOptions;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImgCacheCell implements ITileCutterCell<GridExtent,List<Object[]>> {

    private String serverName;
    private String styleId;
    private Integer tileSize;
    private Integer ratio;
    private MapServerAccess.ImgCacheType cacheType;
    private INodeManager nodeManager;
    private MapServerAccess mapServerAccess;
    private static AtomicInteger requestIndex;

    public  ImgCacheCell(String serverName,String styleId,Integer tileSize,Integer ratio,
                         MapServerAccess mapServerAccess,
                         INodeManager nodeManager,
                         MapServerAccess.ImgCacheType imgCacheType) {
        this.mapServerAccess = mapServerAccess;
        this.nodeManager = nodeManager;
        this.cacheType = imgCacheType;
        this.serverName = serverName;
        this.tileSize = tileSize;
        this.styleId = styleId;
        this.ratio = ratio;
    }


    /**
     * Sends no request unless the node manager lists at least one active Mapserver node, yet the
     * URLs use the access object's own prefix rather than a listed node. Every error, that check
     * included, is rethrown wrapped with its message and the URLs built so far, which print as
     * null if the failure came before building. Always returns null.
     */
    public <T> String createCache(GridExtent extent) throws Exception {
        String[] urls = null;
        try {
            NodeQuery query = new NodeQuery();
            query.setType(NodeType.Mapserver);
            query.setActive(true);
            List<INodeService> nodeServiceList = nodeManager.list(query);
            if (nodeServiceList.isEmpty()){
                throw new Exception("无可用渲染引擎节点，请排查节点状态！");
            }
            String mapserverUrl=mapServerAccess.getUrlPrifix();
            urls = buildUrl(extent, mapserverUrl);
            for (String url : urls) {
                mapServerAccess.sendHttpGet(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(String.format("创建图片缓存错误;渲染报错%s;渲染url:%s",e.getMessage(), Arrays.toString(urls)));
        }
        return null;
    }


    private String[] buildUrl(GridExtent extent, String mapServerUrl) {
        int x = extent.getX();
        int y = extent.getY();
        int l = extent.getLevel();
        String urlTemplate = this.cacheType.getTemplateUrl();
        String[] urls = null;
        // A size of 256 expands the extent into four quarter tiles at doubled x and y indices,
        // with the level passed unchanged: (3,5) gives (6,10), (7,10), (6,11) and (7,11). Any
        // other size requests the extent's own indices once. The template arguments go in this
        // order: server name, style, tile size, x, y, level, ratio.
        if (tileSize == 256) {
            urls = new String[]{
                    mapServerUrl + String.format(urlTemplate, serverName, styleId, tileSize, x * 2, y * 2, l, ratio),
                    mapServerUrl + String.format(urlTemplate, serverName, styleId, tileSize, x * 2 + 1, y * 2, l, ratio),
                    mapServerUrl + String.format(urlTemplate, serverName, styleId, tileSize, x * 2, y * 2 + 1, l, ratio),
                    mapServerUrl + String.format(urlTemplate, serverName, styleId, tileSize, x * 2 + 1, y * 2 + 1, l, ratio)
            };

        } else {
            urls = new String[]{
                    mapServerUrl + String.format(urlTemplate, serverName, styleId, tileSize, x, y, l, ratio)
            };
        }
        return urls;
    }

    @Override
    public void setDown(int down) {
    }

    /**
     * Overrides the interface default of 0 with null, so callers that unbox the result must check
     * for it.
     */
    @Override
    public Integer getDown() {
        return null;
    }

    @Override
    public void init() {
        requestIndex=new AtomicInteger(0);
    }

    @Override
    public List<Object[]> cut(GridExtent data, TileCutOptions options) throws Exception {
        // The returned value is always null; callers learn of failure only from the thrown
        // exception.
        createCache(data);
        return null;
    }

    @Override
    public void setMainLevel(Integer mainLevel) {

    }

    @Override
    public void cancel() {

    }

    /**
     * Always false, and cancel does nothing, so a started cut cannot be stopped here.
     */
    @Override
    public boolean isCancel() {
        return false;
    }

    public String getServerName() {
        return serverName;
    }

    public Integer getTileSize() {
        return tileSize;
    }

    public Integer getRatio() {
        return ratio;
    }

    public String getImgCacheType(){return this.cacheType.toString();}
}
