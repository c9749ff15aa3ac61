/*
 * Keeps cluster node records in Redis as JSON strings. Keys come from wrapKey, which turns an id
 * such as "tiler_n1" into "node_tiler:n1"; insert and update both overwrite that key, delete
 * removes it, and findAll scans with the "node_" pattern and parses each value. init must run
 * before any other call, because it creates the RedisCache every method uses.
 */
package com.garralin.vtile.dao.node;

import com.garralin.vtile.dao.IMetaDataDao;
import com.garralin.vtile.exception.NotSupport;
import com.garralin.vtile.manager.node.IMetaNodeManager;
import com.garralin.vtile.model.node.INodeService;
import com.garralin.vtile.model.node.NodeBuilder;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.tools.redis.RedisCache;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDao implements IMetaDataDao<INodeService> {

    private static Logger log = LoggerFactory.getLogger(NodeDao.class);

    public static String NS_MAPS = "node_mapserver";
    public static String NS_MANAGER = "node_manager";
    public static String NS_TILER = "node_tiler";

    protected Client client;
    protected RedisCache redis;

    public NodeDao(Client client, IMetaNodeManager<INodeService> manager) {
        this.client = client;
    }

    @Override
    public void init() throws Exception {
        redis = new RedisCache();
    }

    @Override
    public void sync2Redis(INodeService data) throws Exception {
        String id = data.getId();
        redis.set(wrapKey(id), data.toJson());
    }

    protected String wrapKey(String id) {

        String category = NS_MAPS;
        // Only the text before the first underscore is read as a node type, compared in lower
        // case, and the id keeps the rest. An unknown or empty type falls back to node_mapserver
        // while the type is still stripped, so "Foo_1" becomes "node_mapserver:1"; an id with no
        // underscore stays whole, so "n1" becomes "node_mapserver:n1".
        if(id.contains("_")) {
            int subIdx = id.indexOf("_");
            String strNodeType = id.substring(0, subIdx).toLowerCase();
            id = id.substring(subIdx + 1);

            if (strNodeType.length() > 0) {
                switch (strNodeType) {
                    case "mapserver":
                        category = NS_MAPS;
                        break;
                    case "manager":
                        category = NS_MANAGER;
                        break;
                    case "tiler":
                        category = NS_TILER;
                        break;
                    default:
                        break;
                }
            }
        }
        return category + ":" + id;
    }

    @Override
    public void insert(INodeService data) throws Exception {
        sync2Redis(data);
    }

    @Override
    public void update(INodeService data) throws Exception {
        sync2Redis(data);
    }

    @Override
    public void delete(String id) throws Exception {
        redis.remove(wrapKey(id));
    }

    @Override
    public boolean exists(String id) throws Exception {
        return redis.exists(wrapKey(id));
    }

    @Override
    public List<INodeService> findAll() throws Exception {
        List<String> nodes = redis.scan("node_");
        List<INodeService> list = new ArrayList<>();
        for (String nodeKey: nodes) {
            // Each scanned key is used as found, without wrapKey, and its value is parsed with the
            // NodeBuilder singleton.
            String nodeStr = redis.get(nodeKey).toString();
            INodeService nodeService = NodeBuilder.getInstance().fromJson(nodeStr);
            list.add(nodeService);
        }
        return list;
    }

    @Override
    public INodeService findOne(String id) throws Exception {
        // A missing key yields a null json, which is passed to fromJson unchanged.
        String json = (String)redis.get(wrapKey( id ));
        INodeService nodeService = NodeBuilder.getInstance().fromJson(json);
        return nodeService;
    }

    @Override
    public List<INodeService> query(QueryFilter queryFilter) {
        // Filtered queries are not supported for nodes and always throw NotSupport.
        throw new NotSupport();
    }

}
