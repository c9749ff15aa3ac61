/*
 * Computes, for each feature row, the area of its geometry inside the grid cell and merges those
 * areas into bucketHolder. process parses the cell polygon from the extent's WKT and intersects it
 * with each feature. It wraps the area and the row, without its geometry column, in a metrics
 * holder. Only after every row is read are the holders merged into the bucket tree.
 */
package com.garralin.vtile.transform.cell.process;

import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.cell.ITileCutterCell;
import com.garralin.vtile.transform.dataholder.IMetricsHolder;
import com.garralin.vtile.transform.dataholder.bucket.BucketHolder;
import com.garralin.vtile.transform.dataholder.metrics.ObjectArrayMetricsHolder;
import com.garralin.vtile.transform.tools.CTerranArea;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.operation.overlay.OverlayOp;

public class AreaStatisProcesser extends AbstractProcesser<GeoBuffer> implements IProcesser<GeoBuffer> {

    // 统计字段名以$Kx$Fy$Fy-1$的形式记录,x为分组级别,y为字段在字段组中的序号
    //与个字段指定名字不同的是，选取的字段则不需要加上统计前缀
    String[] groupFields;
    //virtualTileHash
    BucketHolder bucketHolder;

    GridExtent extent;
    String wkt;

    public AreaStatisProcesser(ITileCutterCell cell, ILayer layer, String[] groupFields, BucketHolder bucketHolder, GridExtent extent) {
        super(cell, layer);
        this.bucketHolder = bucketHolder;

        this.groupFields = groupFields;
        this.extent = extent;

        // The cell WKT is read once here, and process parses it again for each row.
        this.wkt = extent.getWkt();
    }


    @Override
    public void process(List<Object[]> dataArr, String[] propertyFields, int idIndex, int spatialIndex) {
        // Removing the geometry column keeps the property names aligned with the row values that
        // are trimmed below.
        propertyFields = ArrayUtils.remove(propertyFields, spatialIndex);
        List<IMetricsHolder<Object[]>> list = new ArrayList<>(dataArr.size());
        for (Object[] data : dataArr) {
            // A cancel returns before the merge loop, so a cancelled call adds nothing to
            // bucketHolder.
            if (cell.isCancel()) {
                return;
            }
            GeoBuffer geo = ((Geom) data[spatialIndex]).toGeoBuffer();
            data = ArrayUtils.remove(data, spatialIndex);

            WKTReader wktReader = new WKTReader();
            Geometry extentGeom = null;
            try {
                extentGeom = wktReader.read(wkt);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            //转换为JTS几何
            Geometry g = geo.toJTSGeometry();

            //与格网范围求交
            OverlayOp op = new OverlayOp(extentGeom, g);
            // Opcode 1 is OverlayOp.INTERSECTION, giving the part of the feature that lies inside
            // the cell.
            Geometry intersectArea = op.getResultGeometry(1);

            //面积
            double area = CTerranArea.CalculateTerranArea(intersectArea);
            //要素
            list.add(new ObjectArrayMetricsHolder(area, data));
        }
        // the areas are summed into the bucket tree along each feature's group values
        for (IMetricsHolder<Object[]> holder : list) {
            BucketHolder.mergeBuckets(bucketHolder, holder);
        }

    }

}
