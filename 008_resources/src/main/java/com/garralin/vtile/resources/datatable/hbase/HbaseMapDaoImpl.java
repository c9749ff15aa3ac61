/*
 * Reads rows of one HBase table through the toolkit's HbaseReader. QueryFilterToSQL with the HBase
 * dialect is used only to collect the filter's bound values, not to run SQL. With a spatial
 * filter, the first value is a WKT geometry and each row holds just a feature ID. Otherwise the
 * values are feature IDs, and each fetched feature becomes an attribute array ending in its ID and
 * a Geom.
 */
package com.garralin.vtile.resources.datatable.hbase;

import com.garralin.atlas.gis.toolkit.meta.api.AtlasHbaseDataApi;
import com.garralin.atlas.gis.toolkit.meta.bean.hbase.HbaseReader;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datasource.hbase.HbaseDatasource;
import com.garralin.vtile.resources.datatable.dao.DataAccessException;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.resources.datatable.db.AbstractDBDAO;
import com.garralin.vtile.resources.dialect.hbase.HbaseSQLDialect;
import com.garralin.vtile.resources.sql.QueryFilterToSQL;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.Geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;

public class HbaseMapDaoImpl<PK> extends AbstractDBDAO<PK, Map<String, Object>> implements IMapDAO<PK>  {
    protected HbaseDatasource dataSource;

    protected HbaseTable hbaseTable;


    public HbaseMapDaoImpl(IDataSource dataSource, HbaseTable hbaseTable) {
        super(dataSource, hbaseTable, null);
        this.dataSource = (HbaseDatasource) dataSource;
        this.hbaseTable = hbaseTable;
    }

    /*
    pk   FID
        [FID(String),shape(geometry)]
     */
    @Override
    public List<Object[]> queryArray(QueryFilter queryFilter, Integer fetchSize) throws DataAccessException {
        // A new reader is obtained on every call, addressed by the source's base URL, namespace
        // and table name.
        HbaseReader hbaseReader = AtlasHbaseDataApi.getHbaseReader(dataSource.getUrl(), dataSource.getNamespace(), hbaseTable.getTablename());
        QueryFilterToSQL queryFilterToSQL = new QueryFilterToSQL(hbaseTable, queryFilter, HbaseSQLDialect.INSTANCE, hbaseTable.fieldsTypeMap(), hbaseTable.fieldDecoder(), false);
        // Only getValues() of the where part is used below; the SQL text is never sent anywhere.
        QueryFilterToSQL.WherePartSQL wherePart = queryFilterToSQL.toWherePartSQL();
        List<Object> values = wherePart.getValues();
        try {
            List<SimpleFeature> simpleFeatureList = new ArrayList<>();
            List<Object[]> result = new ArrayList<>();
            //查询空间数据是查询FID
            if(queryFilter.haveSpatialFilter){
                //根据一个geometry查询FID
                String wkt = values.get(0).toString();
                Geometry geometry = new WKTReader().read(wkt);
                hbaseReader.getSimpleFeatures(geometry, null, simpleFeatureList);
                // Each row is a one-element String array holding the feature ID, with no
                // attributes or geometry.
                result = simpleFeatureList.stream().map(s -> new String[]{s.getID()}).collect(Collectors.toList());
                return result;
            }else{
                //查询FID再将SimpleFeature转object[]
                List<String> ids = values.stream().map(Object::toString).collect(Collectors.toList());
                hbaseReader.getSimpleFeatures(ids, simpleFeatureList);
                if (simpleFeatureList.size() == 0 ){
                    return result;
                }
                for (SimpleFeature simpleFeature : simpleFeatureList) {
                    // JTS Geometry.toString yields WKT, which is wrapped in a Geom tagged as WKT.
                    String wkt = simpleFeature.getDefaultGeometry().toString();
                    Geom geom = new Geom(Constants.SPATIAL_TYPE.wkt, wkt);
                    List<Object> attributes = simpleFeature.getAttributes();
                    // The array is one slot longer than the attributes, so with attributes [g,
                    // name, pop] it becomes [g, name, pop, null] and then [g, name, pop, ID].
                    Object[] objects = attributes.toArray(new Object[attributes.size() + 1]);
                    objects[objects.length - 1] = simpleFeature.getID();
                    // Dropping index 0 and padding back to full length gives [name, pop, ID,
                    // null], and the last slot then takes the Geom. The row is [name, pop, ID,
                    // geom], matching the column order HbaseTableOperator builds when the geometry
                    // is the first attribute.
                    Object[] temArr = Arrays.copyOfRange(objects, 1, objects.length);
                    Object[] newArr = Arrays.copyOf(temArr, objects.length);
                    newArr[objects.length - 1] = geom;
                    result.add(newArr);
                }
                return result;
            }
        } catch (ParseException e) {
            // Only WKT parse failures are wrapped here; the message text is appended directly,
            // with no separator.
            throw new DataAccessException("查询数据错误"+e.getMessage());
        }

    }



}
