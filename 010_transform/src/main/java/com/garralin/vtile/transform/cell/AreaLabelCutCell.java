/*
 * Turns one record holding a polygon into label placements on quadtree grid cells. cut drops the
 * geometry column, splits a multipart shape into parts, and gives each part a suffixed id. For
 * each part, dealWithPolygon chooses a root level from the envelope area, finds the root cells
 * with a ScanLine, and clips the part to each cell. When the root level is above mainLevel+down,
 * it expands the cells down to the levels from mainLevel through mainLevel+down. Each resulting
 * cell yields {extent key, properties plus distance, pixel x, pixel y}. The label point is the
 * part's interior point or a center recorded for the cell.
 */
package com.garralin.vtile.transform.cell;

import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.spatial.Geom;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.GridManager;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.ScanLine;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.bean.ExtentGeometry;
import com.garralin.vtile.transform.cell.abstractclass.AbstractLayerTileCell;
import com.garralin.vtile.transform.cell.options.TileCutOptions;
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.tools.Boxset;
import com.garralin.vtile.transform.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.operation.overlay.OverlayOp;
import org.locationtech.jts.operation.union.UnaryUnionOp;

/**
 * 按照数据层级截取图形生成标注
 */
public class AreaLabelCutCell extends AbstractLayerTileCell implements ITileCutterCell<Object[], List<Object[]>> {
    //未启用
    protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
    /**
     * Grid used to resolve levels and column/row pairs into GridExtent objects.
     */
    private final IGridSystem grid;
    //各层级格网的面积（度²），按层级从0开始
    public final static double[] areas={
            720.0*720.0,
            360.0*360.0,
            180.0*180.0,
            90.0*90.0,
            45.0*45.0,
            22.5*22.5,
            11.25*11.25,
            5.625*5.625,
            2.8125*2.8125,
            1.40625*1.40625,
            0.703125*0.703125,
            0.3515625*0.3515625,
            0.17578125*0.17578125,
            0.087890625*0.087890625,
            0.0439453125*0.0439453125,
            0.02197265625*0.02197265625,
            0.010986328125*0.010986328125,
            0.0054931640625*0.0054931640625,
            0.00274658203125*0.00274658203125,
            0.001373291015625*0.001373291015625
    };
    /**
     * Filled from the data service options in cut; before that it is empty, so no level uses the
     * single-label rule.
     */
    Integer[] singlePolygonLabelLevel = new Integer[] {};

    /**
     * down is not set here; call setDown before cut.
     */
    public AreaLabelCutCell(ILayer layer, IGridSystem grid,Integer level) {
        this.layer = layer;
        this.mainLevel = level;
        this.grid = grid;
    }

    @Override
    public void init() {
    }

    @Override
    public List<Object[]> cut(Object[] data, TileCutOptions options) throws Exception {
        if (data == null) {
            // A null record produces null rather than an empty list.
            return null;
        }

        ILayerLevel layerLevel = layer.getLevelMap().get(mainLevel);
        int currentLevel = mainLevel;
        int endLevel = currentLevel + down;
        // If mainLevel has no layer level, the search moves to the next levels, stopping after
        // mainLevel+down.
        while ((layerLevel == null) && (currentLevel <= endLevel)) {
            layerLevel = layer.getLevelMap().get(++currentLevel);
        }

        //单要素标注
        singlePolygonLabelLevel = layerLevel.getDataSet().getDataService().getBean()
                .getAdvancedOptions().getSinglePolygonLabelLevel();

        //2.通过要素属性获取数据集对应字段
        String[] fields = layerLevel.getDataSet().getFieldsArr();
        String spatialField = layerLevel.getDataSet().getSpatialField();
        String idField = layerLevel.getDataSet().getIdField();
        int spatialIndex = ArrayUtils.indexOf(fields, spatialField);
        // Computed over the fields without the spatial column so it lines up with item below;
        // fields {id, geom, name} give spatialIndex 1 and idIndex 0.
        int idIndex = ArrayUtils.indexOf(ArrayUtils.remove(fields, spatialIndex), idField);

        GeoBuffer geo = ((Geom)data[spatialIndex]).toGeoBuffer();
        Object[] item = ArrayUtils.remove(data, spatialIndex);
        // Checked after the geometry is converted, so a cancelled job stops before any clipping.
        if (isCancel()) {
            return null;
        }

        Geometry geometry = geo.toJTSGeometry();
        int numGeometries = geometry.getNumGeometries();
        List<Object[]> all = new ArrayList<>();
        for (int i = 0; i < numGeometries; i++) {
            //3.将多部件拆分为多要素，并且设置新的ID
            Object[] itemi = ArrayUtils.clone(item);
            // Appends the part number as text, so id 13 gives "130", "131" and so on.
            itemi[idIndex] = (itemi[idIndex]) + ""+i;
            List<Object[]> result = dealWithPolygon(itemi, geometry.getGeometryN(i));
            // Parts with no root cells return null and add nothing.
            if(result!=null){
                all.addAll(result);
            }

        }

        return all;
    }

    /**
     * 3.单个来处理
     * @param item
     * @param geometry
     * @return
     */
    private List<Object[]> dealWithPolygon(Object[] item, Geometry geometry) throws Exception {
        //要素中心点
        Point interiorPoint = geometry.getInteriorPoint();
        // A JTS interior point lies inside the polygon, which a centroid does not guarantee for
        // concave shapes.
        double[] feaCenter = new double[]{interiorPoint.getX(),interiorPoint.getY()};
        //获取根范围
        List<ExtentGeometry> extents = getRootExtentByEnv(geometry);
        if(extents.isEmpty()){
            return null;
        }
        if(extents.size()==1){
            //如果只有一个范围,则中心点是要素几何中心点
            extents.get(0).setCenter(feaCenter);
        }
        //获取根范围的层级
        Integer rootLevel = extents.get(0).getExtent().getLevel();
        // getLevelByArea never returns more than mainLevel, so with down 0 and a root at mainLevel
        // the root cells are used directly.
        if(rootLevel < mainLevel + down){
            //根层级低于目标层级时，向下展开范围
            extents=getExtentByRoot(extents,rootLevel,mainLevel,down);
        }
        //展开范围  1，查找的截取范围按照真实的要素 2，按照交点 3.下层情况
        List<Object[]> result=new ArrayList<>(extents.size());
        for (ExtentGeometry extentGeometry : extents) {
            GridExtent extent=extentGeometry.getExtent();
            double[] center=null;
            // 判断是否在单要素标注级别集合中
            // 如果在：取几何中心点作为标注位置
            // 如果不在：
            // （1）判断几何中心点是否在该范围内，如果在，取几何中心点作为标注位置
            // （2）如果不在，取该范围记录的中心点作为标注位置
            if(ArrayUtils.indexOf(singlePolygonLabelLevel,extent.getLevel())>=0){
                center=feaCenter;
            }else {
                // Bounds are inclusive, so a point on a shared cell edge counts as inside both
                // cells.
                if((feaCenter[0] >= extent.getLeft() && feaCenter[0] <= extent.getRight())
                        && (feaCenter[1] >= extent.getBottom() && feaCenter[1] <= extent.getTop())){
                    center=feaCenter;
                }else {
                    center=extentGeometry.getCenter();
                }
            }
            double[] now = Boxset.createEmptyDoubleArray();
            // A times value of 1 rounds to whole pixels, and a null bbox skips bounds tracking.
            toExtentCoordinate(center[0],center[1],extent,now,1,null);
            // Zero whenever the feature's own point is used; otherwise it is the planar offset in
            // coordinate units.
            double distance = getDistance(center,feaCenter);
            // The distance is appended as the last property value.
            Object[] newProps = ArrayUtils.add(item, distance);
            Object[] arr={extent.getKey(),newProps,now[0],now[1]};
            result.add(arr);
        }
        return result;
    }

    private double getDistance(double[] p1, double[] p2) {
        // Plain Euclidean distance in the input coordinate units, with no geodesic correction.
        double dx = p1[0]-p2[0];
        double dy = p1[1]-p2[1];
        return Math.sqrt(dx*dx+dy*dy);
    }

    /**
     * 根据根的范围及层级,抽到起始层级到最大下抽层级（注意：返回的extent可能会交叉）
     * @param rootMaps
     * @param rootLevel
     * @param beginLevel
     * @param downLevel
     * @return
     */
    private List<ExtentGeometry> getExtentByRoot(List<ExtentGeometry> rootMaps,
                                                          Integer rootLevel, Integer beginLevel, Integer downLevel) {
        // endLevel is inclusive: levels beginLevel through beginLevel+downLevel are collected.
        int endLevel = beginLevel + downLevel;
        List<ExtentGeometry> nextLevelExtents=null;
        List<GridExtent> sub=null;
        List<ExtentGeometry> result=new ArrayList<>();
        // Root cells are returned only when they are already at the start level; higher roots
        // serve only as seeds.
        if(rootLevel == beginLevel){
            result.addAll(rootMaps);
        }
        // Each pass splits every current cell into its four children one level down and keeps
        // those that still touch the geometry.
        while(rootLevel<endLevel){
            nextLevelExtents = new ArrayList<>(rootMaps.size()*4);
            for (ExtentGeometry holder : rootMaps) {
                int before = nextLevelExtents.size();
                sub=buildDownArray(holder.getExtent());
                for (GridExtent subExtent : sub) {
                    // A fully covered parent means each child is fully covered too, so the child's
                    // own box stands in for the geometry and the box middle becomes the label
                    // point.
                    if(holder.isFull()){
                        //若是根的polygon是全包含要素，在抽下一层时，低级别下的extent的geometry均为全包含要素
                        //需要生成下层extent的geometry
                        ExtentGeometry extentGeometry=new ExtentGeometry(subExtent,
                                getGeometryByExtent(subExtent),true);
                        extentGeometry.setCenter(
                                new double[]{ (subExtent.getLeft() + subExtent.getRight()) / 2,
                                        (subExtent.getTop() + subExtent.getBottom()) / 2});
                        nextLevelExtents.add(extentGeometry);
                    }else{
                        //extent的geometry是交集，需要计算展开的下一层后，判断
                        Geometry extentGeom = getGeometryByExtent(subExtent);
                        Geometry envelope = holder.getGeometry().getEnvelope();
                        // The piece fits inside this one child, so it is kept unclipped and the
                        // remaining siblings are skipped by the break.
                        if(envelope.coveredBy(extentGeom)){
                            //如果几何要素的包络被下一层的格网包含，则占满，保留几何要素
                            ExtentGeometry extentGeometry=new ExtentGeometry(subExtent,
                                    holder.getGeometry(),false);
                            nextLevelExtents.add(extentGeometry);
                            break;
                        }
                        if(envelope.intersects(extentGeom)) {
                            //如果几何要素的包络与下一层的一部分相交，则计算几何要素与展开后的extent几何的交集
                            Geometry intersection = getIntersectionWithExtent(holder.getGeometry(), extentGeom);
                            if (intersection != null && !intersection.isEmpty()) {
                                //如果占满，为实心的bbox,否则为boundary
                                boolean isFull=extentGeom.coveredBy(intersection);
                                ExtentGeometry extentGeometry=new ExtentGeometry(subExtent, intersection,isFull);
                                if(isFull){
                                    extentGeometry.setCenter(new double[]{ (subExtent.getLeft() + subExtent.getRight()) / 2,
                                            (subExtent.getTop() + subExtent.getBottom()) / 2});
                                }
                                nextLevelExtents.add(extentGeometry);
                            }
                        }
                    }
                }

                //若一个几何只展开成一个，则该几何展开后的extent中心点为几何中心点
                if(nextLevelExtents.size() - before==1){
                    nextLevelExtents.get(before).setCenter(holder.getCenter());
                }
            }
            rootMaps=nextLevelExtents;
            // Only levels inside the target range are kept. With root 8, begin 10 and down 1,
            // level 9 is dropped and levels 10 and 11 are added.
            if(rootLevel + 1 >= beginLevel && rootLevel + 1 <= endLevel)
                result.addAll(nextLevelExtents);

            rootLevel++;
        }
        return result;
    }

    /**
     * 根据extent获取四个下层extent
     * @param extent
     * @return
     */
    private List<GridExtent> buildDownArray(GridExtent extent) {
        List<GridExtent> list=new ArrayList<>();

        // Quadtree children at level+1 are (2x,2y), (2x+1,2y), (2x,2y+1) and (2x+1,2y+1).
        int x = extent.getX();
        int y = extent.getY();
        int l = extent.getLevel()+1;

        GridExtent extent0 =  grid.getExtent(l, x*2, y*2);
        GridExtent extent1 =  grid.getExtent(l, x*2+1, y*2);
        GridExtent extent2 =  grid.getExtent(l, x*2, y*2+1);
        GridExtent extent3 =  grid.getExtent(l, x*2+1, y*2+1);
        list.add(extent0);
        list.add(extent1);
        list.add(extent2);
        list.add(extent3);

        return list;
    }

    private List<ExtentGeometry> getRootExtentByEnv(Geometry geometry) throws Exception {
        //边界范围
        Geometry env = geometry.getEnvelope();
        List<ExtentGeometry> rootMaps = new ArrayList<>(4);
        //根据目标等级和面积，获取根等级
        double envArea = env.getArea();
        // The root level is the first level whose cell is smaller than this envelope, capped at
        // mainLevel.
        Integer rootLevel = getLevelByArea(envArea);
        double[][] points=GeometryUtils.getPointsFromGeometry(env);
        // Only the root level is requested, and its cells come back as "x_y" strings that are
        // parsed below.
        ScanLine scanLine = new ScanLine(1,new Integer[]{rootLevel},grid);
        scanLine.calculate(points);
        Set<String> set = scanLine.getExtents().get(rootLevel);
        for (String colrow : set) {
            int x=Integer.valueOf(colrow.split("_")[0]),
                    y= Integer.valueOf(colrow.split("_")[1]);
            GridExtent extent = grid.getExtent(rootLevel, x, y);
            // With several cells, the geometry is clipped to each cell and empty pieces are
            // dropped; a single cell keeps the whole geometry.
            if(set.size()>1){
                Geometry extentGeom = getGeometryByExtent(extent);
                Geometry intersection = getIntersectionWithExtent(geometry, extentGeom);
                if(intersection!=null&&!intersection.isEmpty())
                    rootMaps.add(new ExtentGeometry(extent,intersection,false));
            }else{
                rootMaps.add(new ExtentGeometry(extent,geometry,false));
            }

        }

        return rootMaps;
    }

    /**
     * 要素经过clip后取面的几何
     * @param geometry
     * @param extentGeom
     * @return
     */
    private Geometry getIntersectionWithExtent(Geometry geometry, Geometry extentGeom) {
        // If the intersection throws, the geometry is repaired with GeometryFixer and the
        // operation is tried once more; a second failure propagates.
        OverlayOp op = new OverlayOp(extentGeom, geometry);
        Geometry intersectArea =null;
        try{
            intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        }catch (Exception e){
            //若出现topologyException
            geometry= GeometryFixer.fix(geometry);
            op = new OverlayOp(extentGeom,geometry);
            intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        }
        //若是GeometryCollection的多部件，取其中的polygon、multipolygon进行union操作
        if(intersectArea instanceof GeometryCollection){
            GeometryCollection geometryCollection = (GeometryCollection)intersectArea;
            int num = geometryCollection.getNumGeometries();
            List<Geometry> polygons=new ArrayList<>(num);
            for(int i=0;i<num;i++){
                Geometry geometryN = geometryCollection.getGeometryN(i);
                if(geometryN instanceof Polygon
                        || geometryN instanceof MultiPolygon){
                    polygons.add(geometryN);
                }
            }
            if(polygons.isEmpty()){
                return null;
            }
            UnaryUnionOp unaryUnionOp = new UnaryUnionOp(polygons);
            Geometry union = unaryUnionOp.union();
            return union;
        }
        return intersectArea;
    }

    /**
     * 获取extent的geometry范围表示
     * @param extent
     * @return
     */
    private Geometry getGeometryByExtent(GridExtent extent) {
        // Turns the extent's bbox coordinates into a rectangular polygon for overlay tests.
        double[] points=GeometryUtils.getDoubleArrayFromExtent4Point(extent.getBBoxCoordinates());
        return GeometryUtils.getPolygonFromPoints(points);
    }

    /**
     * 根据面积和目标等级的面积标准获取根等级
     * @param area
     * @return
     */
    private Integer getLevelByArea(double area) {
        // For example, an envelope of 100 deg² with mainLevel 10 returns 7, because 5.625² = 31.64
        // is the first cell area below it.
        for(int i=0;i<mainLevel;i++){
            if(area > areas[i]){
                return i;
            }
        }
        return mainLevel;
    }

    @Override
    public void setDown(int down) {
        this.down = down;
    }

    protected void toExtentCoordinate(double x, double y, GridExtent extent,
                                      double[] now,double times, double[] bbox) {
        // Pixel offsets measure x from the left edge and y downward from the top, rounded to a
        // step of 1/times. With left 100, resolution 0.01 and x 100.257, the offset 25.7 becomes
        // 26.
        double _x = Math.round((x - extent.getLeft()) / extent.getResolution()*times)/times;
        double _y=Math.round((extent.getTop() -y ) / extent.getResolution()*times)/times;
        now[0] =_x ;
        now[1] = _y;
        // Grows bbox to include the point, treating NaN entries as unset.
        if (bbox != null) {
            if (Double.isNaN(bbox[0]) || bbox[0] > _x) {
                bbox[0] = _x;
            }
            if (Double.isNaN(bbox[1]) || bbox[1] > _y) {
                bbox[1] = _y;
            }
            if (Double.isNaN(bbox[2]) || bbox[2] < _x) {
                bbox[2] =_x;
            }
            if (Double.isNaN(bbox[3]) || bbox[3] < _y) {
                bbox[3] = _y;
            }
        }
    }

    /**
     * Runs dealWithPolygon on a fixed polygon at level 10 with down 0 and discards the result; the
     * layer is null, which dealWithPolygon does not read.
     */
    public static void main(String[] args) throws Exception {
        String wkt="POLYGON ((112.880792831 35.979297768, 112.880792773 35.979326858, 112.88079268 35.979373401, 112.880796148 35.97940555, 112.880798957 35.979431592, 112.880818047 35.979478167, 112.880843472 35.979553843, 112.880862561 35.979600419, 112.880875222 35.979664437, 112.880865395 35.979746955, 112.880865318 35.979785718, 112.880865195 35.979847737, 112.880890553 35.979948561, 112.880899497 35.97996382, 112.881013115 35.979904217, 112.881077053 35.979833833, 112.881112402 35.979660383, 112.880792831 35.979297768))";
        WKTReader reader = new WKTReader();
        Geometry read = reader.read(wkt);
        AreaLabelCutCell areaLabelCutCell = new AreaLabelCutCell(null, GridManager.getQuadtreeGrid("tdt_degrees_base512"),10);
        areaLabelCutCell.setDown(0);
        Object[] data=new Object[]{13,"福建省"};
        try {
            areaLabelCutCell.dealWithPolygon(data,read);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
