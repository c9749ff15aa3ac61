/*
 * Reads data-source rows from the tb_datasource Postgres table through AbstractPostgresDao,
 * overriding only the step that turns a row into a bean. mapToBean copies the row map into a
 * DatasourceEntity, converts that with DataSourceBeanUtil, and wraps the result in a
 * DataScourceShell that also carries the Client kept by the constructor.
 */
package com.garralin.vtile.dao.data_sources;

import com.alibaba.fastjson.JSON;
import com.garralin.vtile.dao.AbstractPostgresDao;
import com.garralin.vtile.entity.DatasourceEntity;
import com.garralin.vtile.model.data_source.DataScourceShell;
import com.garralin.vtile.model.data_source.DataSourceBuilder;
import com.garralin.vtile.model.data_source.IDataSourceInService;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.tools.DataSourceBeanUtil;

import java.util.Map;

public class DataSourcePgDao extends AbstractPostgresDao<IDataSourceInService, DataSourceBuilder> {

    protected final static String TABLE_NAME = "tb_datasource";

    private final Client client;

    public DataSourcePgDao(Client client, DataSourceBuilder builder) {
        // The Client supplies the Postgres data source here and is kept so each shell built by
        // mapToBean can receive it.
        super(client.getPostgresDB(), TABLE_NAME, builder);
        this.client = client;
    }

    @Override
    public DataScourceShell mapToBean(Map<String, Object> map) {
        // Serializing the map to JSON and parsing it back fills the entity's fields by matching
        // column names.
        DatasourceEntity newDatasource = JSON.parseObject(JSON.toJSONString(map), DatasourceEntity.class);
        IDataSource dbDs;
        try {
            dbDs = DataSourceBeanUtil.convert(newDatasource);
        } catch (Exception e) {
            // A conversion failure reaches the caller as an unchecked exception, never as a null
            // shell.
            throw new RuntimeException(e);
        }
        DataScourceShell shell = new DataScourceShell(client, newDatasource.getF_name(), dbDs.getId(), dbDs);
        return shell;
    }

}
