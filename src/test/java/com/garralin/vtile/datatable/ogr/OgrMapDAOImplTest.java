package com.garralin.vtile.datatable.ogr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.vtile.datasource.ogr.FGDBDataSource;
import com.garralin.vtile.datasource.ogr.GpkgDataSource;
import com.garralin.vtile.datasource.ogr.ShapeDataSource;
import com.garralin.vtile.resources.command.Constants.OPERATION;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datasource.IDataSource;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.SpatialInfo;
import com.garralin.vtile.resources.datatable.dao.IMapDAO;
import com.garralin.vtile.resources.exception.TableNotFoundException;
import com.garralin.vtile.spatial.Constants.GEO_TYPE;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.type.Types;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.io.WKTReader;

/**
 * Feature reading from files through GDAL, as the cutting jobs do it: ShapeDataSource /
 * GpkgDataSource -> table -> mapDao(), with a box and attribute conditions. GDAL runs the query of
 * a shapefile as OGR SQL and that of a GeoPackage as SQLite SQL, whose results hand over FID and
 * geometry differently. Needs the GDAL JNI library (scripts/services.sh gdal-jni).
 */
class OgrMapDAOImplTest {

    static final String BOX = "POLYGON((0 0,10 0,10 10,0 10,0 0))";

    /**
     * NAME, KIND, LANES, geometry; the box above is the query geometry.
     */
    static final Object[][] ROWS = {
            {"a", "road", 2, "POLYGON((2 2,4 2,4 4,2 4,2 2))"},           // inside
            {"b", "road", 4, "POLYGON((8 8,12 8,12 12,8 12,8 8))"},       // overlaps
            {"c", "river", 3, "POLYGON((5 5,6 5,6 6,5 6,5 5))"},          // inside, other kind
            {"d", "road", 3, "POLYGON((20 20,22 20,22 22,20 22,20 20))"}, // apart
            {"e", "road", null, "POLYGON((1 1,2 1,2 2,1 2,1 1))"},        // inside, no lanes
            {"o'k", "road", 1, "POLYGON((6 1,7 1,7 2,6 2,6 1))"}};        // inside, quote in name

    @TempDir
    Path dir;

    @Test
    void readsShapefile() throws Exception {
        String file = write("ESRI Shapefile", dir.resolve("roads.shp").toString(), "roads");
        check(new ShapeDataSource("shp-test", file), "roads", "_ogr_geometry_", "fid", GEO_TYPE.POLYGON);
    }

    @Test
    void readsFileGeodatabase() throws Exception {
        String file = write("OpenFileGDB", dir.resolve("roads.gdb").toString(), "roads");
        check(new FGDBDataSource(file), "roads", "shape", "objectid", GEO_TYPE.MULTIPOLYGON);
    }

    @Test
    void readsGeoPackage() throws Exception {
        String file = write("GPKG", dir.resolve("roads.gpkg").toString(), "roads");
        check(new GpkgDataSource(file), "roads", "geom", "fid", GEO_TYPE.POLYGON);
    }

    /**
     * The table operator's fields, then the query paths the cut takes: box + attributes, features
     * by id, a page of a sorted query, and a quoted text value.
     */
    void check(IDataSource ds, String tableName, String geometryField, String idField, GEO_TYPE geoType)
            throws Exception {
        assertArrayEquals(new String[]{tableName}, ds.tables());
        assertThrows(TableNotFoundException.class, () -> ds.getTable("nothing"));

        ITable table = ds.getTable(tableName);
        assertArrayEquals(new String[]{"name", "kind", "lanes", idField, geometryField}, table.getFields());
        assertEquals(idField, table.getIdField());
        assertSame(Types.INTEGER, table.fieldsTypeMap().get("lanes"));
        assertSame(Types.STRING, table.fieldsTypeMap().get("name"));
        SpatialInfo spatialInfo = table.spatialInfo();
        assertEquals(geometryField, spatialInfo.getSpatialField());
        assertEquals(4326, spatialInfo.getSrid());
        assertEquals(geoType, spatialInfo.getGeometryType());

        IMapDAO<Object> dao = table.mapDao();

        // box and attribute conditions; all fields in table order, geometry decoded
        QueryFilter filter = new QueryFilter();
        filter.addFilter(geometryField, OPERATION.INTERSECTS, BOX);
        filter.addFilter("kind", OPERATION.EQ, "road");
        filter.addFilter("lanes", OPERATION.GE, 2);
        List<Object[]> rows = dao.queryArray(filter, 1000);
        assertEquals(List.of("a", "b"), column(rows, 0));
        for (Object[] row : rows) {
            assertEquals(5, row.length);
            assertEquals("road", row[1]);
            Object[] source = ROWS["ab".indexOf((String) row[0])];
            assertEquals(source[2], row[2]);
            assertTrue(((Geom) row[4]).toJTSGeometry().equalsTopo(new WKTReader().read((String) source[3])));
        }
        assertEquals(2L, dao.count(filter));

        // features by id (the cut's second step), in the output order asked for; an id the layer
        // does not have gives no row
        Object idA = rows.get(0)[3];
        Object idB = rows.get(1)[3];
        QueryFilter byId = new QueryFilter();
        byId.setOutputFieldNames(new String[]{idField, "name", geometryField});
        byId.addFilter(idField, OPERATION.IN, new Object[]{idB, idA, 999});
        List<Object[]> found = dao.queryArray(byId, 1000);
        assertEquals(List.of(idB, idA), column(found, 0));
        assertEquals(List.of("b", "a"), column(found, 1));
        assertTrue(((Geom) found.get(1)[2]).toJTSGeometry().equalsTopo(new WKTReader().read((String) ROWS[0][3])));

        // a page of a sorted query: start and limit both hold
        QueryFilter page = new QueryFilter();
        page.setOutputFieldNames("name");
        page.addFilter("kind", OPERATION.EQ, "road");
        page.addSorted("name", QueryFilter.SORT.desc);
        page.setStart(1);
        page.setLimit(2);
        assertEquals(List.of("e", "d"), column(dao.queryArray(page, 1000), 0));

        // a text value with a quote stays one value; a null field reads as null
        QueryFilter quoted = new QueryFilter();
        quoted.setOutputFieldNames("name,lanes");
        quoted.addFilter("name", OPERATION.IN, new Object[]{"o'k", "e"});
        quoted.addSorted("name");
        List<Object[]> named = dao.queryArray(quoted, 1000);
        assertEquals(List.of("e", "o'k"), column(named, 0));
        assertNull(named.get(0)[1]);
        assertEquals(1, named.get(1)[1]);

        // a question mark inside a text value is not taken for the next parameter's place
        QueryFilter asked = new QueryFilter();
        asked.setOutputFieldNames("name");
        asked.addFilter("name", OPERATION.IN, new Object[]{"why?", "e"});
        assertEquals(List.of("e"), column(dao.queryArray(asked, 1000), 0));
    }

    static List<Object> column(List<Object[]> rows, int index) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row[index]));
        return values;
    }

    /**
     * Writes ROWS as a polygon layer in EPSG:4326 with the driver.
     */
    static String write(String driverName, String file, String layerName) {
        ogr.RegisterAll();
        DataSource out = ogr.GetDriverByName(driverName).CreateDataSource(file);
        SpatialReference srs = new SpatialReference();
        srs.ImportFromEPSG(4326);
        Layer layer = out.CreateLayer(layerName, srs, ogr.wkbPolygon);
        layer.CreateField(new FieldDefn("NAME", ogr.OFTString));
        layer.CreateField(new FieldDefn("KIND", ogr.OFTString));
        layer.CreateField(new FieldDefn("LANES", ogr.OFTInteger));
        for (Object[] row : ROWS) {
            Feature feature = new Feature(layer.GetLayerDefn());
            feature.SetField("NAME", (String) row[0]);
            feature.SetField("KIND", (String) row[1]);
            if (row[2] != null) {
                feature.SetField("LANES", (Integer) row[2]);
            }
            feature.SetGeometry(Geometry.CreateFromWkt((String) row[3]));
            layer.CreateFeature(feature);
            feature.delete();
        }
        out.FlushCache();
        out.delete();
        return file;
    }
}
