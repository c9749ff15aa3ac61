/*
 * Font metadata DAO that layers a Postgres DAO over the shared AbstractMetaDao machinery. The
 * constructor passes the id field, cache table, client and root settings to the base class, then
 * fills the inherited pgDao and manager fields, so those two are set only after the super call
 * returns.
 */
package com.garralin.vtile.dao.font;

import com.garralin.vtile.dao.AbstractMetaDao;
import com.garralin.vtile.dao.IPostgresDao;
import com.garralin.vtile.manager.IMetaDataManager;
import com.garralin.vtile.model.font.FontBuilder;
import com.garralin.vtile.model.font.IFontService;
import com.garralin.vtile.service.client.Client;
import com.garralin.vtile.structure.queryhashtable.QueryHashTableHeap;

public class FontDao extends AbstractMetaDao<IFontService, FontBuilder> {

    public FontDao(String idFieldName,
                   FontBuilder beanBuilder,
                   QueryHashTableHeap<String, IFontService> table,
                   Client client, String managerRoot, Boolean readOnly,
                   IMetaDataManager<IFontService> manager) {
        super(idFieldName, beanBuilder, table, client, managerRoot, readOnly);
        // The Postgres DAO reuses the same builder and the client's Postgres data source.
        this.pgDao = new FontPgDao(client.getPostgresDB(), beanBuilder);
        this.manager = manager;
    }

    public IPostgresDao getPgDao() {
        return pgDao;
    }

}
