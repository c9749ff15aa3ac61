/*
 * Reads PostgreSQL geometry columns for the output path by taking the column's text as hex WKB and
 * building a Geom from it. The remaining reading behaviour is inherited from
 * AbstractResourcesDataOutput.
 */
package com.garralin.vtile.resources.dialect.db.postgresql;

import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.resources.Constants;
import com.garralin.vtile.resources.dialect.IResourcesDataOutput;
import com.garralin.vtile.resources.dialect.db.AbstractResourcesDataOutput;
import com.garralin.vtile.spatial.Geom;

import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresSQLResourcesDataOutput extends AbstractResourcesDataOutput implements IResourcesDataOutput<ResultSet, Integer> {
    private static Logger logger = LoggerFactory.getLogger(PostgresSQLResourcesDataOutput.class);

    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return Constants.DATA_SOURCE_TYPE.postgreSQL;
    }

    @Override
    public Geom columnGeometry(ResultSet output, Integer indexOrLabelName) throws Exception {
        try {
            // A SQL NULL comes back as a null string, and the method then returns null instead of
            // a Geom.
            String hex = output.getString(indexOrLabelName);
            if (hex == null) {
                return null;
            }
            Geom geom = new Geom(com.garralin.vtile.spatial.Constants.SPATIAL_TYPE.hexwkb, hex);
            return geom;
        }catch (Exception ex) {
            // A failure is logged only when diagnosis is enabled, and it is always rethrown
            // unchanged.
            if(Log4jUtil.isDiagnoseEnable()) {
                logger.error("解析空间图形字段出错：" + ex.getMessage(),ex);
            }
            throw ex;
        }
    }
}
