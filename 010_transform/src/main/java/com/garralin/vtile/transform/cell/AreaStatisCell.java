/*
 * Turns one feature record into area statistics for each grid cell at mainLevel. The geometry sits
 * in the record's last element. getRootExtentByEnv picks a coarse root level from the area of the
 * geometry's envelope and clips the geometry against the root cells. getExtentByRoot then splits
 * each clipped cell into four children, one level at a time, down to mainLevel, and clips again
 * only where the parent was not fully covered. The result maps each cell key to the terrain area
 * of its clipped piece, together with the record's leading group-field values.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.commons.util.DoubleBuilderL;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.ScanLine;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.bean.ExtentGeometry;
import com.garralin.vtile.transform.cell.abstractclass.AbstractLayerTileCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.dataholder.metrics.ObjectArrayMetricsHolder;
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.tools.CTerranArea;
import com.garralin.vtile.transform.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.overlay.OverlayOp;

public class AreaStatisCell extends AbstractLayerTileCell
        implements ITileCutterCell<Object[], Map<String, ObjectArrayMetricsHolder>> {

    /**
     * Its length sets how many leading non-spatial properties are copied into each result holder.
     */
    protected String[] groupFields;
    protected String areaField;
    protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
    /**
     * Supplies cell extents both for scanning root cells and for subdividing them into children.
     */
    private final IGridSystem grid;

    public AreaStatisCell(ILayer layer, IGridSystem grid, String[] groupFields, String areaField, Integer level) {
        this.layer = layer;
        this.groupFields = groupFields;
        this.areaField = areaField;
        this.mainLevel = level;
        this.grid = grid;
    }

    @Override
    public void init() {

    }

    @Override
    public Map<String, ObjectArrayMetricsHolder> cut(Object[] data, TileCutOptions options) throws Exception {

        // A null record gives null, while a record that touches no cell gives an empty map.
        if (data == null) {
            return null;
        }

        //从geofeature中获得几何信息
        Map<String, ObjectArrayMetricsHolder> resultMap = new HashMap<>();
        final int fieldsNum = data.length;
        final int spatialIndex = fieldsNum - 1;
        // The spatial value must be the last element and must be a Geom, or the cast throws.
        GeoBuffer geo = ((Geom) data[fieldsNum - 1]).toGeoBuffer();

        // On cancellation the method returns null, not a partly filled map.
        if (isCancel()) {
            return null;
        }

        //将geofeature转换为geometry
        Geometry geometry = geo.toJTSGeometry();

        //1 计算几何包含的Root级别所有格网，与几何的交集
        List<ExtentGeometry> extents = getRootExtentByEnv(geometry);
        if (extents.isEmpty()) {
            return resultMap;
        }

        //2 获取root extents 对应几何相交的指定层级格网集合
        final Integer rootLevel = extents.get(0).getExtent().getLevel();
        // getLevelByArea returns mainLevel when no table entry before mainLevel is exceeded, so in
        // that case the root cells are already the target cells and no subdivision happens.
        if (rootLevel != mainLevel) {
            extents = getExtentByRoot(extents, rootLevel, mainLevel);
        }

        //3. 属性分组组装
        data = ArrayUtils.remove(data, spatialIndex);//先删除空间字段
        for (ExtentGeometry holder : extents) {
            Geometry intersectArea = holder.getGeometry();
            // The area comes from the clipped piece, not from the whole cell, so a cell that is
            // only partly covered reports only the covered part.
            double area = CTerranArea.CalculateTerranArea(intersectArea);
            resultMap.put(holder.getExtent().getKey(), new ObjectArrayMetricsHolder(area, ArrayUtils.subarray(data, 0, groupFields.length)));
        }

        return resultMap;
    }

    /**
     * 逐级向下获得层级格网集合
     *
     * @param rootMaps
     * @param rootLevel
     * @param targetLevel
     * @return
     */
    private List<ExtentGeometry> getExtentByRoot(List<ExtentGeometry> rootMaps, Integer rootLevel, Integer targetLevel) {
        List<ExtentGeometry> nextLevelExtents = null;
        List<GridExtent> sub = null;
        // Each pass replaces the current list with the next level's cells. Going from root level 5
        // to target 7 takes two passes and yields at most 16 cells per root cell.
        while (rootLevel < targetLevel) {
            nextLevelExtents = new ArrayList<>(rootMaps.size() * 4);
            for (ExtentGeometry holder : rootMaps) {
                sub = buildDownArray(holder.getExtent());
                for (GridExtent subExtent : sub) {
                    // The whole parent lies inside the feature, so every child is inside too and
                    // can use its own outline without an overlay.
                    if (holder.isFull()) {
                        nextLevelExtents.add(new ExtentGeometry(subExtent, getGeometryByExtent(subExtent), true));
                    } else {
                        Geometry extentGeom = getGeometryByExtent(subExtent);//当前格网geom
                        Geometry intersectArea = getIntersectionWithExtent(holder.getGeometry(), extentGeom);//当前格网geom与上级格网相交后的geom
                        // Children that the feature misses are dropped here, so they never appear
                        // as map keys.
                        if (intersectArea == null || intersectArea.isEmpty())
                            continue;
                        // 判断是否填充了整个格网，若为true，则isFull为true
                        boolean isFull = extentGeom.coveredBy(intersectArea);

                        nextLevelExtents.add(new ExtentGeometry(subExtent, intersectArea, isFull));
                    }
                }
            }
            rootMaps = nextLevelExtents;
            rootLevel++;
        }
        // This is null when rootLevel is not below targetLevel. The only caller invokes this
        // method when the levels differ.
        return nextLevelExtents;
    }

    /**
     * 计算下一层级的四个子格网
     *
     * @param extent
     * @return
     */
    private List<GridExtent> buildDownArray(GridExtent extent) {

        List<GridExtent> list = new ArrayList<GridExtent>();
        int x = extent.getX();
        int y = extent.getY();

        int l = extent.getLevel() + 1;
        // The children are quadtree cells at level+1. For parent x=3, y=5 they are (6,10), (7,10),
        // (6,11) and (7,11).
        GridExtent extent0 = grid.getExtent(l, x * 2, y * 2);
        GridExtent extent1 = grid.getExtent(l, x * 2 + 1, y * 2);
        GridExtent extent2 = grid.getExtent(l, x * 2, y * 2 + 1);
        GridExtent extent3 = grid.getExtent(l, x * 2 + 1, y * 2 + 1);

        list.add(extent0);
        list.add(extent1);
        list.add(extent2);
        list.add(extent3);

        return list;
    }

    /****
     * 1 获得几何外包络，进行相交判断
     * 2 外包络索引深度计算
     * 3 计算外包络与Root深度 相交的所有格网，取与目标geom相交的部位
     * @param geometry
     * @return
     * @throws Exception
     */
    private List<ExtentGeometry> getRootExtentByEnv(Geometry geometry) throws Exception {
        Geometry env = geometry.getEnvelope();
        List<ExtentGeometry> rootMaps = new ArrayList<ExtentGeometry>(4);
        double envArea = env.getArea();
        // A larger envelope maps to a coarser level, which keeps the number of root cells the scan
        // returns small.
        Integer rootLevel = getLevelByArea(envArea);

        // 外包络索引，level为rootLevel
        double[][] points = GeometryUtils.getPointsFromGeometry(env);
        // The scan covers the envelope's corner points at the single root level, so it can return
        // cells that the envelope touches but the geometry itself does not.
        ScanLine scanLine = new ScanLine(1, new Integer[]{rootLevel}, grid);
        scanLine.calculate(points);
        Set<String> set = scanLine.getExtents().get(rootLevel);
        for (String colrow : set) {
            // ScanLine reports each cell as a column and row joined by an underscore.
            int x = Integer.valueOf(colrow.split("_")[0]);
            int y = Integer.valueOf(colrow.split("_")[1]);
            GridExtent extent = grid.getExtent(rootLevel, x, y);
            //获得外包络索引在rootLevel对应的可能格网geom
            Geometry extentGeom = getGeometryByExtent(extent);
            //获得目标要素 与 可能格网geom 相交部位
            Geometry intersection = getIntersectionWithExtent(geometry, extentGeom);

            if (intersection == null || intersection.isEmpty())
                continue;
            // Root cells always start as not full, so the first subdivision still clips every
            // child.
            rootMaps.add(new ExtentGeometry(extent, intersection, false));
        }

        return rootMaps;
    }

    private Geometry getIntersectionWithExtent(Geometry geometry, Geometry extentGeom) {
        // This uses JTS overlay intersection, with the cell outline as the first operand.
        OverlayOp op = new OverlayOp(extentGeom, geometry);
        Geometry intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        return intersectArea;
    }

    private Geometry getGeometryByExtent(GridExtent extent) {
        //格网边界按约70米间隔加密点
        double[] points = addPoints(extent);
        return GeometryUtils.getPolygonFromPoints(points);
    }

    /***
     * 由格网获得坐标点集合：
     * 1.增加格网边界线上面的数据，以增加线密度，使面积审算更加精确
     * @param extent
     * @return
     */
    private double[] addPoints(GridExtent extent) {
        // getResolution multiplied by 512 and by 110000 estimates the cell edge in metres.
        // Dividing the edge length in degrees by that figure over 70 gives a step of roughly 70
        // metres.
        GeometryUtils.getDoubleArrayFromExtent4Point(extent.getBBoxCoordinates());
        //格网边长（米），按每度约110000米估算
        double res = extent.getGrid().getResolution(extent.getLevel());
        double meter = res * 512 * 110000;
        double len = extent.getRight() - extent.getLeft();
        // Worked example: if meter is 700, meter / 70 is 10, so interval is len / 10 and each edge
        // gets nine inner points between its corners.
        double interval = len / (meter / 70);
        DoubleBuilder doubleBuilder = new DoubleBuilderL();
        doubleBuilder.append(extent.getLeft());
        doubleBuilder.append(extent.getBottom());
        // The ring runs from the bottom-left corner up the left edge, right along the top, down
        // the right edge and back left along the bottom. It ends where it started, so the polygon
        // is closed.
        for (double y = extent.getBottom() + interval; y < extent.getTop(); y += interval) {
            doubleBuilder.append(extent.getLeft());
            doubleBuilder.append(y);
        }
        doubleBuilder.append(extent.getLeft());
        doubleBuilder.append(extent.getTop());
        for (double x = extent.getLeft() + interval; x < extent.getRight(); x += interval) {
            doubleBuilder.append(x);
            doubleBuilder.append(extent.getTop());
        }
        doubleBuilder.append(extent.getRight());
        doubleBuilder.append(extent.getTop());
        for (double y = extent.getTop() - interval; y > extent.getBottom(); y -= interval) {
            doubleBuilder.append(extent.getRight());
            doubleBuilder.append(y);
        }
        doubleBuilder.append(extent.getRight());
        doubleBuilder.append(extent.getBottom());
        for (double x = extent.getRight() - interval; x > extent.getLeft(); x -= interval) {
            doubleBuilder.append(x);
            doubleBuilder.append(extent.getBottom());
        }
        doubleBuilder.append(extent.getLeft());
        doubleBuilder.append(extent.getBottom());
        doubleBuilder.trimToSize();
        return doubleBuilder.toArray();
    }

    /**
     * Each entry is one quarter of the previous one, so each step down the table matches a
     * four-way cell split.
     */
    final static public double areas[] = {518400.0, 129600.0, 32400.0, 8100.0, 2025.0, 506.25, 126.5625, 31.640625, 7.91015625, 1.9775390625, 0.494384765625,
            0.12359619140625, 0.0308990478515625, 0.007724761962890625, 0.0019311904907226562, 0.00048279762268066406, 0.00012069940567016602, 3.0174851417541504e-05,
            7.543712854385376e-06, 1.885928213596344e-06};

    /***
     * 面积计算 根据几何的外包孤 获得格网层级
     * @param area
     * @return
     */
    private Integer getLevelByArea(double area) {
        // Returns the first level whose entry the envelope area exceeds. With mainLevel 10 and an
        // area of 100, entries 0 to 6 are all at least 126.5625, entry 7 is about 31.64, so the
        // result is 7.
        for (int i = 0; i < mainLevel; i++) {
            if (area > areas[i]) {
                return i;
            }
        }
        return mainLevel;
    }

    public String[] getGroupFields() {
        return groupFields;
    }

    public void setGroupFields(String[] groupFields) {
        this.groupFields = groupFields;
    }
}
