/*
 * Writes a single label point for each polygon, or for each part of a multipolygon, into every
 * grid cell that the shape reaches in a tree of extent holders. toScreenLoction simplifies the
 * shape and picks an interior point as its center. It then walks the holder tree depth-first from
 * the main holder. A map keyed by extent key holds the geometry that each cell clips against, and
 * a cell without an entry uses its nearest cached ancestor. When the center lies outside a cell,
 * the label goes at a point of the shape's overlap with that cell, and the distance to the center
 * is stored as an extra property.
 */
package com.garralin.vtile.transform.dataholder.shovel.label;

import com.garralin.vtile.exception.ServerException;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.ScreenLoction;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.dataholder.shovel.vector.ScreenLoctionVector;
import com.garralin.vtile.transform.tools.Boxset;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分层注记存储器
 */
public class ScreenLoctionPolygonLabel extends ScreenLoctionVector implements ScreenLoction {
    Logger logger = LoggerFactory.getLogger(ScreenLoctionPolygonLabel.class);
    GeometryFactory factory = new GeometryFactory();

    /**
     * Levels listed here skip the overlap search when the center lies outside a cell; the default
     * empty array lists no level.
     */
    Integer[] singlePolygonLabelLevel=new Integer[0];

    public ScreenLoctionPolygonLabel(Integer[] singlePolygonLabelLevel){
        this.singlePolygonLabelLevel = singlePolygonLabelLevel;
    }

    @Override
    public void toScreenLoction(GeoBuffer geo, ExtentDataHolderArray holderArray, String[] propertyFields, Object[] propertyObject, int idIndex) {
        //必须按照深度优先循环处理缓存，否则回溯时会找不到符合条件的父重叠度缓存
        Map<String, Geometry> cacheMap = new HashMap<>();

        featrueType = geo.getGeoType();
        Geometry geometry = geo.toJTSGeometry();

        // Uses the resolution of the deepest level, the main holder's level plus the down-level
        // count, as the simplification tolerance, so the shape is only thinned below what that
        // level can show.
        int maxLevel=holderArray.getMainHolder().getL()+holderArray.getDownLevel();
        double resolution=holderArray.getMainGridExtent().getGrid().getResolution(maxLevel);
        Point center =null;
        switch (geo.getGeoType()) {
            case POLYGON:
                Geometry origin=geometry;

                // Only shapes with more than 200 points are simplified; smaller ones keep full
                // detail.
                if(geometry.getNumPoints()>200){
                    geometry= DouglasPeuckerSimplifier.simplify(geometry,resolution);
                }
                // Simplification can collapse a shape to empty, so the first coordinate of the
                // unsimplified shape becomes the center instead.
                if(geometry.isEmpty()){
                    center = factory.createPoint(origin.getCoordinate());
                }
                else
                {
                    center=geometry.getInteriorPoint();
                }
                // The root entry makes sure every lookup that climbs past uncached cells finds
                // this polygon.
                cacheMap.put(holderArray.getMainGridExtent().getKey(),geometry);

                dealWithPoint(center, holderArray,holderArray.getMainHolder(),propertyFields,propertyObject,cacheMap);
                break;
            case MULTIPOLYGON:
                Geometry sub;
                int geomNums=geometry.getNumGeometries();
                for (int i = 0; i < geomNums; i++) {
                    sub=geometry.getGeometryN(i);
                    // Each part gets its own shallow copy of the property values, so the id suffix
                    // does not build up across parts. For example, id 12 with three parts gives
                    // 120, 121 and 122, while a single part keeps 12.
                    Object[] newProps= ArrayUtils.clone(propertyObject);
                    if(geomNums>1) {
                        newProps[idIndex] = newProps[idIndex]+"" + i;
                    }
                    if(sub.getNumPoints()>200){
                        sub= DouglasPeuckerSimplifier.simplify(sub,resolution);
                    }
                    if(sub.isEmpty()){
                        center = factory.createPoint(geometry.getGeometryN(i).getCoordinate());
                    }
                    else
                    {
                        center=sub.getInteriorPoint();
                    }

                    // Each part clears the cache and sets the main key before its own traversal, so
                    // lookups that climb to the root get the current part.
                    cacheMap.clear();
                    cacheMap.put(holderArray.getMainGridExtent().getKey(),sub);

                    dealWithPoint(center, holderArray,holderArray.getMainHolder(),propertyFields,newProps,cacheMap);
                }
                break;
        }
    }

    /**
     * Recurses through the holder tree; cells at saved levels are tested and labelled, while cells
     * at other levels are passed through without any test.
     */
    protected void dealWithPoint(Point gcenter, ExtentDataHolderArray array, ExtentDataHolder holder,
        String[] propertyFields, Object[] propertyObject,Map<String, Geometry> cacheMap) {
        if (array.isSave(holder.getLevel())) {
            boolean intersects=dealWithPoint4Holder(gcenter, array,
                holder,propertyFields,propertyObject,cacheMap);
            //与外框没有相交，就不需要往下层继续处理了
            if(!intersects)
            {
                return ;
            }
        }
        // Reached for cells at unsaved levels and for saved cells whose shape touches the cell; a
        // cell the shape misses prunes its whole subtree.
        ExtentDataHolder[] children = holder.getChildren();
        if (children == null || children.length == 0)
            return;
        for (ExtentDataHolder child : children) {
            // The parent's full flag is read after the parent itself was handled, because
            // dealWithPoint4Holder may have just set it, so the children inherit it before their
            // own visit.
            if (holder.isFull()) {
                child.full(true);
            }
            dealWithPoint(gcenter, array, child,propertyFields,propertyObject,cacheMap);
        }
    }

    /**
     * Returns false only when no cached shape is found or the shape misses the cell; that return
     * stops the descent in dealWithPoint.
     */
    protected boolean dealWithPoint4Holder(Point gcenter, ExtentDataHolderArray array, ExtentDataHolder holder,
                                                String[] propertyFields, Object[] propertyObject,Map<String, Geometry> cacheMap) {
       Geometry geometry=getHolderCache(cacheMap,holder);
        if(geometry==null){
            logger.error("未找到父网格对应geometry : "+holder.getX()+"_"+holder.getY()+"_"+holder.getL());
            return false;
        }
        // The Envelope constructor sorts the two x and two y values itself, so passing top before
        // bottom still gives a valid box.
        GridExtent extent=holder.getExtent();
        //当前网格
        Envelope envelope=new Envelope(extent.getLeft(),extent.getRight(),extent.getTop(),extent.getBottom());

        //与外框没有相交，就不需要往下层继续处理了
        if(!geometry.intersects(factory.toGeometry(envelope))){
            return false;
        }

        int times = (int) Math.pow(base_times, array.getMainHolder().getAccuracy().intValue());
        //如果是在高层收缩过程中，就不需要保存注记点
        if (array.isSave(holder.getLevel())) {
            holder.beginFeature();

            double distance=0;
            //当前点落在网格内, 直接保存
            if (envelope.intersects(gcenter.getX(), gcenter.getY())) {
                //转相对坐标
                double[] now = Boxset.createEmptyDoubleArray();
                toExtentCoordinate(gcenter.getX(), gcenter.getY(), extent, now, times, null);
                //注记只保存一个点
                holder.savePoint(now[0], now[1],times);
                // Caches the shape unchanged under this cell's key, so children look it up
                // directly instead of climbing.
                cacheMap.put(holder.getExtent().getKey(),geometry);
            }
            else{
                double[] pointXY = null;
                //如果当前切片中心没有落在面上，只能取面与切片矩阵求交后的点集进行注记处理
                if(ArrayUtils.indexOf(singlePolygonLabelLevel,holder.getLevel())<0){
                    try {
                        pointXY = dealOtherAreaPoint(geometry, times, holder, extent, envelope,cacheMap);
                    }
                    catch (ServerException message){
                        // A failed intersection is logged with the feature's values and cell,
                        // leaving pointXY null.
                        logger.warn(message.getMessage()+ StringUtils.join(propertyObject,",")+"==>> "+holder.getX()+"_"+holder.getY()+"_"+holder.getLevel());
                    }

                    // With no usable point, the feature is closed without a property part and the
                    // descent still continues into the children.
                    if (pointXY == null)
                    {
                        holder.endFeature();
                        return true;
                    }
                    Coordinate coordinate = new Coordinate(pointXY[0], pointXY[1]);
                    Point intersect = factory.createPoint(coordinate);
                    // Distance is in map units between the true center and the substitute point,
                    // for example 5 when the center is at (0,0) and the point is at (3,4).
                    distance=gcenter.distance(intersect);
                }
            }

            //插入距离字段
            Object[] newProps= ArrayUtils.addAll(propertyObject,new Object[]{distance});
            //根据新propertyObject生成属性串
            StringBuilder property=holder.getWriter().createPropertysPart(Constants.GEO_TYPE.POINT,propertyFields, newProps);
            holder.setPropertysPart(property);
            holder.endFeature();
            return true;
        }
        return true;
    }

    /**
     * Climbs parent links until a cell with a cached shape is found, returning null past the root.
     */
    private Geometry getHolderCache(Map<String, Geometry> cacheMap, ExtentDataHolder holder) {
        if(holder==null){
            return null;
        }

        String key=holder.getExtent().getKey();
        Geometry geometry=cacheMap.get(key);
        if(geometry!=null){
            return geometry;
        }

        ExtentDataHolder parent = holder.getParent();
        return getHolderCache(cacheMap,parent);
    }

    /***
     * 处理原网格没有落在polygon内的注记点，这时候只能取面与切片矩阵求交后的点集进行注记处理
     */
    private double[] dealOtherAreaPoint(Geometry geometry, int times,
                                      ExtentDataHolder holder, GridExtent extent,Envelope envelope,Map<String, Geometry> cacheMap) {
        Geometry extentGeom = factory.toGeometry(envelope);

        double x = 0, y = 0;
        //当前网格已被标记为全覆盖
        if (holder.isFull()) {
            x=envelope.getMinX() + envelope.getWidth() / 2;
            y=envelope.getMinY() + envelope.getHeight() / 2;
        } else if (coverBy(extentGeom,geometry)) {
            //网格被全覆盖，标记后子网格也视为全覆盖
            holder.full(true);
            x=envelope.getMinX() + envelope.getWidth() / 2;
            y=envelope.getMinY() + envelope.getHeight() / 2;
        } else {
            Geometry intersection;
            try
            {
                // If the intersection throws on an invalid shape, it is retried once with a
                // repaired copy, and a second failure becomes a ServerException.
                intersection = extentGeom.intersection(geometry);
            }
            catch (Exception ex)
            {
                try
                {
                    intersection = extentGeom.intersection(GeometryFixer.fix(geometry));
                }
                catch (Exception exception)
                {
                    throw new ServerException("面状注记求交集计算出错 : "+exception.getMessage());
                }
            }
            Point center = intersection.getInteriorPoint();

            // An empty interior point means the overlap has no area or length to label, so no
            // point is stored.
            if (center.isEmpty())
            {
                return null;
            }

            x = center.getX();
            y = center.getY();

            // Caches the clipped piece so that descendant cells intersect against this smaller
            // shape rather than the whole polygon.
            cacheMap.put(holder.getExtent().getKey(),intersection);
        }

        //转相对坐标
        Boxset boxset=holder.getBoxset();
        // The point is saved only if the holder's Boxset accepts it; otherwise null is returned
        // and the caller treats the cell as unlabelled.
        if(boxset.in(x,y)){
            double[] now = Boxset.createEmptyDoubleArray();
            toExtentCoordinate(x, y, extent, now, times, null);
            //注记只保存一个点
            holder.savePoint(now[0], now[1],times);
            // Returns absolute coordinates, not cell-relative ones, so the caller can measure the
            // distance to the center.
            return new double[]{x,y};
        }
        return null;
    }

    /**
     * Reports whether the shape covers the whole cell, with the same repair-and-retry fallback as
     * the intersection.
     */
    private boolean coverBy(Geometry extentGeom, Geometry geometry) {
        try
        {
            return extentGeom.coveredBy(geometry);
        }
        catch (Exception ex)
        {
            try
            {
                return extentGeom.coveredBy(GeometryFixer.fix(geometry));
            }
            catch (Exception exception)
            {
                throw new ServerException("面状注记几何计算错误!");
            }
        }
    }
}
