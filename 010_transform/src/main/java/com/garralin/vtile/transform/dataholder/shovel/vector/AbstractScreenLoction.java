/*
 * Distributes one feature's flat x,y coordinate sequence over a tree of ExtentDataHolders, one
 * holder per tile extent and level. dealWithLine seeds the main holder's processed cache, and the
 * recursive _dealWithLine walks the children, which read their parent's cache. At each saved
 * level, a holder clips that data to its Boxset and keeps the result as its own cache for its
 * children. It then converts the data to pixel coordinates rounded to 1/times, simplifies it
 * according to featrueType, and saves the points. Closed rings can use an exact JTS intersection,
 * can mark a tile as fully covered, and can drop tiny polygons through the holder's shared pixel
 * check buffer. Points skip the tree and are saved once per holder whose box contains them.
 */
package com.garralin.vtile.transform.dataholder.shovel.vector;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.commons.util.BuilderCreator;
import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.geofeature.GeoPart;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.spatial.tool.Simplify;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.dataholder.shovel.AbstractShovel;
import com.garralin.vtile.transform.tools.Boxset;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlay.OverlayOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 铲子处理上下文，对屏幕内的数据进行处理
 * 包含：相交、精化、简化、单点优化
 */
public abstract class AbstractScreenLoction extends AbstractShovel {
    //精度的底数，times = base_times 的 accuracy 次方
    protected final int base_times = 10;
    //元素的几何类型
    protected Constants.GEO_TYPE featrueType;

    private static Logger logger = LoggerFactory.getLogger(AbstractScreenLoction.class);
    //普通面
    public static final int POLY_NORMAL = 0;
    //单像素面
    public static final int POLY_ONE_PIXEL = 1;
    //4*4像素面
    public static final int POLY_4X4_PIXEL = 2;
    //象限点
    public static final int LEFT_DOWN = 0;
    public static final int LEFT_TOP = 1;
    public static final int RIGHT_TOP = 2;
    public static final int RIGHT_DOWN = 3;

    /**
     * Scale 1e10 makes the JTS factory in accurateX round coordinates to ten decimal places.
     */
    public static PrecisionModel PM_9DIGIT = new PrecisionModel(1e10);

    /**
     * Open-line step for one holder. It takes the parent's cache, or its own when it has no
     * parent, and clips it against the holder's box. It stores the result as the cache the
     * children will clip from, then saves a simplified copy in pixel coordinates.
     */
    protected void _dealWithLine(ExtentDataHolderArray arr, ExtentDataHolder holder, double times) {
        //面的时候，是否剪切数据
        Boolean cutOutScreen = holder.getCutOutScreen();
        double[] bbox = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        DoubleBuilder data = null;
        if (holder.getParent() != null)
            data = holder.getParent().getProcessedCache();
        else
            //主数据
            data = holder.getProcessedCache();

        // A null cache means the parent produced nothing, so this holder is left untouched.
        if(data == null)
            return;

        // An empty cache is turned into null so that the recursion stops before this holder's
        // children.
        if (data.size() == 0) {
            holder.setProcessedCache(null);
            return;
        }

        Boxset boxset = holder.getBoxset();
        DoubleBuilder newData = cutData(data, boxset, false);

        //裁剪后无数据，清空缓存，子元素不再处理
        if (newData.size() == 0) {
            holder.setProcessedCache(null);
            return;
        }
        //不需要剪切复制的直接用原来的
        if (!cutOutScreen) {
            // When cutOutScreen is false, the unclipped source is kept. The clipping above only
            // decides whether the line touches the box at all.
            newData = data;
            //只有一个点且不在图框内
            if (newData.size() == 2 && !boxset.in(newData.get(0), newData.get(1))) {
                holder.setProcessedCache(null);
                return;
            }
        }
        // The cache is set before simplification, so children clip world coordinates, not the
        // rounded pixel output.
        holder.setProcessedCache(newData);

        double simplify = arr.getSimplify(holder.getLevel());
        GridExtent extent = holder.getExtent();

        DoubleBuilder doubleBuilderSimplify = simplify(newData, extent, simplify, times, bbox);
        //获取是否去除一个点的元素,true-去除,false-不去除
        Boolean ignoreOnePointFeature = arr.isIgnoreOnePointFeature(holder.getLevel());
        //只有一个点,就不需要保存
        if (ignoreOnePointFeature && doubleBuilderSimplify.size() <= 2) {
            return;
        }
        holder.savePoints(doubleBuilderSimplify, times, null);
    }

    /**
     * Feeds each x,y pair through onePoint, so the Boxset decides which points, and which extra
     * points it returns, end up in the new builder. An odd trailing value is ignored.
     */
    private DoubleBuilder cutData(DoubleBuilder data, Boxset boxset, boolean isClose) {
        int len = data.size();
        if (len % 2 != 0) {
            len--;
        }
        DoubleBuilder newData = BuilderCreator.createDouble();
        //更新数据点集合
        for (int index = 0; index < len; index += 2) {
            double x = data.get(index);
            double y = data.get(index + 1);
            onePoint(x, y, boxset, newData, isClose);
        }
        return newData;
    }

    /*
     * 求数据几何与图框的交集，计算失败时修复数据几何后重试
     */
    private Geometry accurateX(DoubleBuilder data, Boxset boxset, boolean isClose) {
        GeometryFactory gf = new GeometryFactory(PM_9DIGIT, 0);
        double[] coords = data.toArray();
        //制作数据几何
        Geometry shp = makeJtsGeom(gf, coords, isClose);
        //制作图框
        coords = new double[]{boxset.getLeft(), boxset.getBottom(),
                boxset.getRight(), boxset.getBottom(),
                boxset.getRight(), boxset.getTop(),
                boxset.getLeft(), boxset.getTop(),
                boxset.getLeft(), boxset.getBottom()};
        // The box ring runs left-bottom, right-bottom, right-top, left-top and back to the start,
        // closing it as JTS requires.
        Geometry box = makeJtsGeom(gf, coords, true);
        //分析结果
        Geometry intersectArea = null;
        OverlayOp op = new OverlayOp(box, shp);
        try {
            intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        } catch (Exception e) {
            Geometry fixGeo = GeometryFixer.fix(shp);
            op = new OverlayOp(box, fixGeo);
            intersectArea = op.getResultGeometry(OverlayOp.INTERSECTION);
        }
        return intersectArea;
    }

    /**
     * Builds a polygon with no holes or a line string from consecutive x,y pairs. An odd trailing
     * value is dropped by the integer division.
     */
    private static Geometry makeJtsGeom(GeometryFactory gf, double[] coords, boolean isPolygon) {
        int pointNum = coords.length / 2;
        Coordinate[] shell = new Coordinate[pointNum];
        for (int i = 0; i < pointNum; i++)
            shell[i] = new CoordinateXY(coords[2 * i], coords[2 * i + 1]);
        return isPolygon ? gf.createPolygon(shell) : gf.createLineString(shell);
    }

    /**
     * Joins the parts of a multi-part result into one sequence in part order. Before each part
     * after the first, it inserts box corners that connect the previous part's first coordinate to
     * this part's first coordinate.
     */
    private static DoubleBuilder concatMultiPolygons(Geometry xshp, Boxset boxset) {
        int num = xshp.getNumGeometries();
        logger.info("结果几何个数：" + num);
        logger.info("L-B-R-T: [{},{},\n\t{},{}]",
                boxset.getLeft(), boxset.getBottom(), boxset.getRight(), boxset.getTop());
        DoubleBuilder dbuilder = BuilderCreator.createDouble();
        Coordinate priorCood = null;
        for (int i = 0; i < num; i++) {
            Geometry g = xshp.getGeometryN(i);
            Coordinate coord = g.getCoordinates()[0];
            logger.info("首点-{}： {}, {}",
                    i + 1, coord.x, coord.y);
            if (null != priorCood) {
                interpolateBoundPoints(dbuilder, boxset, priorCood, coord);
            }
            DoubleBuilder geoN = convertGeometry2Doubles(g);
            dbuilder.append(geoN.toArray(), 0, geoN.size());
            priorCood = coord;
        }
        return dbuilder;
    }

    /**
     * Finds which box edge each of the two points lies on, testing top, bottom, left and right in
     * that order, and appends the corners that lead from one edge to the other. For example, prior
     * (5, top) and coord (left, 3) append (left, top). Points on the same edge, or a prior point
     * on no edge, add nothing.
     */
    private static void interpolateBoundPoints(DoubleBuilder dbuilder, Boxset boxset,
                                               Coordinate priorCood, Coordinate coord) {
        double left = boxset.getLeft(),
                right = boxset.getRight(),
                bottom = boxset.getBottom(),
                top = boxset.getTop();
        if (boxset.doubleEqual(top, priorCood.y)) {
            if (boxset.doubleEqual(top, coord.y))
                return;
            if (boxset.doubleEqual(bottom, coord.y)) {
                dbuilder.append(right).append(top);
                dbuilder.append(right).append(bottom);
            } else if (boxset.doubleEqual(left, coord.x)) {
                dbuilder.append(left).append(top);
            } else if (boxset.doubleEqual(right, coord.x)) {
                dbuilder.append(right).append(top);
            }
        } else if (boxset.doubleEqual(bottom, priorCood.y)) {
            if (boxset.doubleEqual(top, coord.y)) {
                dbuilder.append(right).append(bottom);
                dbuilder.append(right).append(top);
            } else if (boxset.doubleEqual(bottom, coord.y)) {
                return;
            } else if (boxset.doubleEqual(left, coord.x)) {
                dbuilder.append(left).append(bottom);
            } else if (boxset.doubleEqual(right, coord.x)) {
                dbuilder.append(right).append(bottom);
            }
        } else if (boxset.doubleEqual(left, priorCood.x)) {
            if (boxset.doubleEqual(top, coord.y)) {
                dbuilder.append(left).append(top);
            } else if (boxset.doubleEqual(bottom, coord.y)) {
                dbuilder.append(left).append(top);
            } else if (boxset.doubleEqual(left, coord.x)) {
                return;
            } else if (boxset.doubleEqual(right, coord.x)) {
                dbuilder.append(left).append(top);
                dbuilder.append(right).append(top);
            }
        } else if (boxset.doubleEqual(right, priorCood.x)) {
            if (boxset.doubleEqual(top, coord.y)) {
                dbuilder.append(right).append(top);
            } else if (boxset.doubleEqual(bottom, coord.y)) {
                dbuilder.append(right).append(bottom);
            } else if (boxset.doubleEqual(left, coord.x)) {
                dbuilder.append(right).append(top);
                dbuilder.append(left).append(top);
            } else if (boxset.doubleEqual(right, coord.x)) {
                return;
            }
        }
    }

    /**
     * Flattens every vertex that JTS reports into x,y pairs. Polygon rings repeat their closing
     * vertex, and multi-part geometries are concatenated with no separator.
     */
    private static DoubleBuilder convertGeometry2Doubles(Geometry geo) {
        Coordinate[] jtsCoords = geo.getCoordinates();
        DoubleBuilder dbuilder = BuilderCreator.createDouble();
        for (Coordinate coord : jtsCoords) {
            dbuilder.append(coord.getX()).append(coord.getY());
        }
        return dbuilder;
    }

    /**
     * Accepts points up to 5% of the tile size outside the tile. For 512, the accepted range on
     * each axis is -25.6 to 537.6.
     */
    private Boolean inBox(double[] onePoint, double baseTileSize) {
        //容忍度
        double offset = baseTileSize * 5.0 / 100.0;
        if (onePoint[0] < (0 - offset) || onePoint[0] > baseTileSize + offset)
            return false;
        //容忍度
        if (onePoint[1] < (0 - offset) || onePoint[1] > baseTileSize + offset)
            return false;
        return true;
    }

    /**
     * 处理闭合线（面的环）
     *
     * @param arr
     * @param holder
     * @param times      精度
     * @param ringType
     * @throws Exception
     */
    protected void _dealWithCloseLine(ExtentDataHolderArray arr, ExtentDataHolder holder, double times, GeoPart.RING_TYPE ringType) throws Exception {
        //取值：BaseTileSize=512[514],256[258],1024[1026],
        int limit = -1;
        // Only tile sizes 256, 512 and 1024 are supported, and any other size throws. limit is the
        // tile size plus 2.
        if (512 == holder.getExtent().getGrid().getBaseTileSize()) {
            limit = 512 + 2;
        } else if (256 == holder.getExtent().getGrid().getBaseTileSize()) {
            limit = 256 + 2;
        } else if (1024 == holder.getExtent().getGrid().getBaseTileSize()) {
            limit = 1024 + 2;
        } else {
            throw new RuntimeException("切割模块不支持的网格单元大小BaseTileSize:" + holder.getExtent().getGrid().getBaseTileSize());
        }
        //面的时候，是否剪切数据
        Boolean cutOutScreen = holder.getCutOutScreen();
        DoubleBuilder data = null;
        double[] bbox = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        // The main holder reads the cache seeded by dealWithLine. Every other holder reads its
        // parent's cache.
        if (holder.isMainHolder()) {
            //透传
            data = holder.getProcessedCache();
        } else {
            //子一级
            ExtentDataHolder pscreenExtent = holder.getParent();
            //上一级已经完全占满，当前级直接可以完全占满
            if (pscreenExtent != null && pscreenExtent.isFull()
                    && GeoPart.RING_TYPE.outside == ringType) {
                holder.full(pscreenExtent.getClockwise());
                holder.setFull();
                return;
            }
            data = holder.getParent().getProcessedCache();
            if(data == null)
                return;
            if (data.size() == 0) {
                holder.setProcessedCache(null);
                return;
            }
        }
        Boxset boxset = holder.getBoxset();
        DoubleBuilder newData = null;

        //图廓内，可能图形密集填充
        Boolean couldBeFull = false;
        // The exact JTS intersection is used only for polygon features with fewer than 100 points,
        // above level 12, when the global setting is on.
        boolean isJtsAccurateX = data.size() / 2 < 100
                && GlobalTileSettings.bAccurateCut
                && boxset.getExtent().getLevel() > 12
                && (featrueType == Constants.GEO_TYPE.POLYGON || featrueType == Constants.GEO_TYPE.MULTIPOLYGON);
        boolean isXOK = true;
        if (isJtsAccurateX) {
            try {
                Geometry xshp = accurateX(data, boxset, true);
                // When the intersection does not have exactly one part, each part is simplified
                // and saved separately. The method returns without changing this holder's cache.
                if (1 != xshp.getNumGeometries()) {
                    processMultiPolygonsReturn(xshp, boxset, holder, arr, times, ringType);
                    return;
                }
                newData = convertGeometry2Doubles(xshp);
                // Ten doubles are a closed four-corner ring. The differences between points 0 and
                // 2 and between points 1 and 3 are the ring's diagonals. Each is compared with the
                // box width, including the vertical ones. For box 0..10, ring
                // (0,0),(0,10),(10,10),(10,0),(0,0) gives 10 each time, so couldBeFull is true.
                if (10 == newData.size()) {
                    double boxExpand = boxset.getRight() - boxset.getLeft();
                    double[] coords = newData.toArray();
                    double buffer[] = new double[]{Math.abs(coords[0] - coords[4]),
                            Math.abs(coords[1] - coords[5]),
                            Math.abs(coords[2] - coords[6]),
                            Math.abs(coords[3] - coords[7])};
                    couldBeFull =
                            boxset.doubleEqual(boxExpand, buffer[0])
                                    && boxset.doubleEqual(boxExpand, buffer[1])
                                    && boxset.doubleEqual(boxExpand, buffer[2])
                                    && boxset.doubleEqual(boxExpand, buffer[3]);
                }
            } catch (Exception ex) {
                // On any failure, the exact result is discarded and cutData below is used instead.
                logger.error("精确相交计算失败：" + ex.getMessage(), ex);
                isXOK = false;
            }
        }
        if (!isJtsAccurateX || !isXOK) {
            newData = cutData(data, boxset, true);
            // In the cutData path, full coverage is only considered when this box, and the parent
            // box unless this is the main holder, report getInclude.
            if (holder.isMainHolder() || holder.getParent().getBoxset().getInclude())
                if (boxset.getInclude())
                    couldBeFull = true;

            // Pushes the first point through the Boxset once more so the clipped ring closes. This
            // is skipped for an empty or single-point result.
            if (newData.size() != 0 && newData.size() != 2) {
                double x = newData.get(0);
                double y = newData.get(1);
                onePoint(x, y, boxset, newData, true);
            }
        }

        if (null == newData || newData.size() == 0) {
            holder.setProcessedCache(null);
            return;
        }

        //不需要剪切复制的直接用原来的
        if (!cutOutScreen) {
            newData = data;
            //只有一个点且不在图框内
            if (newData.size() == 2 && !boxset.in(newData.get(0), newData.get(1))) {
                holder.setProcessedCache(null);
                return;
            }
        }

        //可能满屏填充
        if (couldBeFull) {
            // In the JTS path, reaching here already means the diagonal test matched the box.
            // Otherwise, Boxset.isFull judges the clipped data.
            boolean isFull = isJtsAccurateX && isXOK;
            if (!isFull) {
                isFull = boxset.isFull(newData);
            }
            if (isFull) {
                //满图填充
                if (GeoPart.RING_TYPE.outside == ringType) {

                    // Orientation is read before the builder is destroyed, and the full holder is
                    // filled with it instead of saving the ring.
                    Boolean clockwise = isClockwise(newData);
                    newData.destroy();
                    holder.full(clockwise);
                    //设置全占标记
                    holder.setFull();
                    return;
                } else {
                    //内环满图，不保留缓存
                    holder.setProcessedCache(null);
                }
            } else {
                holder.setProcessedCache(newData);
            }
        } else {
            holder.setProcessedCache(newData);
        }
        GridExtent extent = holder.getExtent();
        //图形简化的算法参数
        double simplify = arr.getSimplify(holder.getLevel());

        // This call also fills bbox with the pixel-space min x, min y, max x and max y of the
        // points before simplification.
        DoubleBuilder doubleBuilderSimplify = simplify(newData, extent, simplify, times, bbox);
        //获取是否去除一个点的元素,true-去除,false-不去除
        Boolean ignoreOnePointFeature = arr.isIgnoreOnePointFeature(holder.getLevel());

        //根据bbox检测poly类型，普通poly or 单像素poly or (多个像素的poly)
        int polyType = checkPolyTypeByBBox(bbox);
        double onePoint[] = new double[2];
        double fPoint[] = new double[4];
        int onePointInt[] = new int[2];
        // Tiny polygons are only filtered when the level asks to drop one-point features. Normal
        // polygons always reach savePoints.
        if (ignoreOnePointFeature) {
            if ((polyType == POLY_ONE_PIXEL) || (polyType == POLY_4X4_PIXEL)) {
                if (polyType == POLY_ONE_PIXEL) {
                    //单屏幕像素的处理
                    double baseTileSize = extent.getGrid().getBaseTileSize();
                    //bbox取中点
                    onePoint[0] = (bbox[2] + bbox[0]) / 2;
                    onePoint[1] = (bbox[3] + bbox[1]) / 2;
                    onePointInt[0] = (int) Math.round(onePoint[0]);
                    onePointInt[1] = (int) Math.round(onePoint[1]);

                    if (!inBox(onePoint, baseTileSize))
                        return;
                    //检测单点是否去重
                    Boolean saveOnePointFeature = isSaveOnePointFeature(holder, onePointInt[0], onePointInt[1], holder.getExtent().getGrid().getBaseTileSize());
                    if (!saveOnePointFeature)
                        return;
                }

                if (polyType == POLY_4X4_PIXEL) {
                    //处理象限点
                    doubleBuilderSimplify = processPoly4X4Pixel(doubleBuilderSimplify, bbox);
                    int[] quadrantPoint = new int[doubleBuilderSimplify.size()];
                    for (int i = 0; i < doubleBuilderSimplify.size(); i++) {
                        quadrantPoint[i] = (int) doubleBuilderSimplify.get(i);
                    }
                    //处理4X4像素周边的
                    Boolean saveFeature = isSave4X4Feature(holder, quadrantPoint, limit, holder.getExtent().getGrid().getBaseTileSize());
                    if (!saveFeature)
                        return;
                }
            }
        }
        // The ring type is passed through so the holder can store outer and inner rings.
        holder.savePoints(doubleBuilderSimplify, times, ringType);
    }

    /**
     * Each part of a multi-part intersection is in world coordinates. It is simplified without a
     * bbox and saved with the same ring type, bypassing tiny-polygon filtering and cache updates.
     */
    private void processMultiPolygonsReturn(Geometry xshp, Boxset boxset, ExtentDataHolder holder,
                                            ExtentDataHolderArray arr, double times,
                                            GeoPart.RING_TYPE ringType) {
        //图形简化的算法参数
        GridExtent extent = holder.getExtent();
        double simplifyParam = arr.getSimplify(holder.getLevel());

        int num = xshp.getNumGeometries();
        for (int i = 0; i < num; i++) {
            Geometry g = xshp.getGeometryN(i);
            DoubleBuilder geoN = convertGeometry2Doubles(g);
            DoubleBuilder geoSimplify = simplify(geoN, extent, simplifyParam, times, null);
            holder.savePoints(geoSimplify, times, ringType);
        }
    }

    //任一象限点所在像素未被占用则保存，并标记这些象限点所在像素
    private Boolean isSave4X4Feature(ExtentDataHolder holder, int[] quadrantPoint, int limit, int baseTileSize) {
        // The offset of 1 maps pixels 0..baseTileSize to indices 1..baseTileSize+1. The buffer
        // therefore needs baseTileSize+2 entries per side.
        int offsetX = 1, offsetY = 1;
        byte[][] check = holder.getPixelCheckBuffer();
        boolean isSave = false;
        for (int i = 0; i < quadrantPoint.length / 2; i++) {
            int x = quadrantPoint[i * 2];
            int y = quadrantPoint[i * 2 + 1];
            // The first free in-tile pixel is enough to keep the feature. Points outside the tile
            // never count as free.
            if (onePointIsNotIn(check, x, y, offsetX, offsetY, baseTileSize)) {
                isSave = true;
                break;
            }
        }

        // Once kept, every in-tile corner pixel is claimed, so later tiny polygons touching them
        // are dropped.
        if (isSave) {
            for (int i = 0; i < quadrantPoint.length / 2; i++) {
                int x = quadrantPoint[i * 2];
                int y = quadrantPoint[i * 2 + 1];
                if (x < 0 || x > baseTileSize || y < 0 || y > baseTileSize)
                    continue;
                check[x + offsetX][y + offsetY] = 1;
            }
        }
        return isSave;
    }

    /**
     * Classifies each point by its rounded x and y against the rounded bbox min x and min y. For
     * each class it keeps the extreme x and y independently, so the result may not be an input
     * vertex. For example, with bbox min (3.1, 4.2), point (3.4, 4.4) rounds to (3, 4) and is
     * LEFT_DOWN.
     */
    private DoubleBuilder processPoly4X4Pixel(DoubleBuilder doubleBuilderSimplify, double[] bbox) {
        int quadrant = -1;
        //左下点[0:x,1:y]
        double leftDownPoint[] = new double[]{Double.NaN, Double.NaN};
        //左上点
        double leftTopPoint[] = new double[]{Double.NaN, Double.NaN};
        //右上点
        double rightTopPoint[] = new double[]{Double.NaN, Double.NaN};
        //右下点
        double rightDownPoint[] = new double[]{Double.NaN, Double.NaN};
        for (int i = 0; i < doubleBuilderSimplify.size() / 2; i++) {
            double x = doubleBuilderSimplify.get(i * 2);
            double y = doubleBuilderSimplify.get(i * 2 + 1);
            int xInt = (int) Math.round(x);
            int yInt = (int) Math.round(y);

            //check Quadrant
            if (xInt == (int) (Math.round(bbox[0]))) {
                if (yInt == (int) Math.round(bbox[1])) {
                    quadrant = LEFT_DOWN;
                } else {
                    quadrant = LEFT_TOP;
                }
            } else if (yInt == (int) Math.round(bbox[1])) {
                quadrant = RIGHT_DOWN;
            } else {
                quadrant = RIGHT_TOP;
            }
            // LEFT_DOWN keeps min x and min y, LEFT_TOP keeps min x and max y, RIGHT_TOP keeps max
            // x and max y, and RIGHT_DOWN keeps max x and min y.
            if (quadrant == LEFT_DOWN) {
                if (Double.isNaN(leftDownPoint[0]) || leftDownPoint[0] > x)
                    leftDownPoint[0] = x;

                if (Double.isNaN(leftDownPoint[1]) || leftDownPoint[1] > y)
                    leftDownPoint[1] = y;
            }

            if (quadrant == LEFT_TOP) {
                if (Double.isNaN(leftTopPoint[0]) || leftTopPoint[0] > x)
                    leftTopPoint[0] = x;

                if (Double.isNaN(leftTopPoint[1]) || leftTopPoint[1] < y)
                    leftTopPoint[1] = y;
            }

            if (quadrant == RIGHT_TOP) {
                if (Double.isNaN(rightTopPoint[0]) || rightTopPoint[0] < x)
                    rightTopPoint[0] = x;

                if (Double.isNaN(rightTopPoint[1]) || rightTopPoint[1] < y)
                    rightTopPoint[1] = y;
            }

            if (quadrant == RIGHT_DOWN) {
                if (Double.isNaN(rightDownPoint[0]) || rightDownPoint[0] < x)
                    rightDownPoint[0] = x;

                if (Double.isNaN(rightDownPoint[1]) || rightDownPoint[1] > y)
                    rightDownPoint[1] = y;
            }
        }

        // Output order is LEFT_DOWN, LEFT_TOP, RIGHT_TOP, RIGHT_DOWN, skipping classes with no
        // point.
        DoubleBuilder builder = BuilderCreator.createDouble();
        if (!Double.isNaN(leftDownPoint[0])) {
            builder.append(leftDownPoint[0]);
            builder.append(leftDownPoint[1]);
        }

        if (!Double.isNaN(leftTopPoint[0])) {
            builder.append(leftTopPoint[0]);
            builder.append(leftTopPoint[1]);
        }

        if (!Double.isNaN(rightTopPoint[0])) {
            builder.append(rightTopPoint[0]);
            builder.append(rightTopPoint[1]);
        }

        if (!Double.isNaN(rightDownPoint[0])) {
            builder.append(rightDownPoint[0]);
            builder.append(rightDownPoint[1]);
        }

        return builder;
    }

    /**
     * A bbox no wider or taller than 1 pixel counts as one pixel, and up to 2 pixels counts as
     * POLY_4X4_PIXEL. A bbox still holding NaN fails both tests and counts as normal.
     */
    private int checkPolyTypeByBBox(double bbox[]) {
        //一个点的屏幕像素可以看成:一个像素区域
        if ((bbox[2] - bbox[0] <= 1) && (bbox[3] - bbox[1] <= 1))
            return POLY_ONE_PIXEL;

        //大于1个点，肉眼看不出，个数：4X4
        if ((bbox[2] - bbox[0] <= 2) && (bbox[3] - bbox[1] <= 2))
            return POLY_4X4_PIXEL;

        return POLY_NORMAL;
    }

    /**
     * Returns true only for a pixel within 0..baseTileSize on both axes that has not yet been
     * marked in the buffer.
     */
    private Boolean onePointIsNotIn(byte[][] check, int x, int y, int offsetX, int offsetY, int baseTileSize) {
        if (x < 0 || x > baseTileSize)
            return false;
        if (y < 0 || y > baseTileSize)
            return false;
        x += offsetX;
        y += offsetY;
        if (check[x][y] == 1)
            return false;

        return true;
    }

    /**
     * Test-and-set on the holder's pixel buffer. The first caller for a pixel gets true and marks
     * it.
     */
    private Boolean isSaveOnePointFeature(ExtentDataHolder holder, int x, int y, int baseTileSize) {
        int offsetX = 1, offsetY = 1;
        byte[][] check = holder.getPixelCheckBuffer();
        boolean isSave = onePointIsNotIn(check, x, y, offsetX, offsetY, baseTileSize);
        if (isSave)
            check[x + offsetX][y + offsetY] = 1;
        return isSave;
    }


    /**
     * The accuracy exponent sets the rounding step. For example, accuracy 2 gives times 100, so
     * pixel positions keep two decimals. Boxsets are reset and the input becomes the main holder's
     * cache before the walk, which is bracketed by beginPath and endPath.
     */
    protected void dealWithLine(DoubleBuilder doubleBuilder, ExtentDataHolderArray arr, Boolean isClose, GeoPart.RING_TYPE ringType) {
        arr.boxsetReset();
        //精度
        double times = Math.pow(base_times, arr.getMainHolder().getAccuracy().intValue());
        ExtentDataHolder mainHolder = arr.getMainHolder();
        mainHolder.setProcessedCache(doubleBuilder);
        //开始递归遍历
        arr.beginPath();
        try {
            _dealWithLine(mainHolder, arr, times, isClose, ringType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        arr.endPath();
    }

    /**
     * At levels that are not saved, the cache is copied unchanged to the children, so clipping
     * happens only at saved levels.
     */
    protected void _dealWithLine(ExtentDataHolder holder, ExtentDataHolderArray arr, double times, Boolean isClose, GeoPart.RING_TYPE ringType) throws Exception {

        //isClose为true表示闭合线（面的环），否则为普通线
        ExtentDataHolder[] children = holder.getChildren();
        if (!arr.isSave(holder.getLevel())) {
            //无需处理,递归把数据传递下去
            if (children != null) {
                for (ExtentDataHolder child : children) {
                    child.setProcessedCache(holder.getProcessedCache());
                }
            }

        } else {
            if (isClose) {  //闭合
                _dealWithCloseLine(arr, holder, times, ringType);
            } else {    //不闭合
                _dealWithLine(arr, holder, times);
            }
        }
        if (children == null) {
            return;
        }

        // A full holder still recurses with no cache, because children of outer rings inherit full
        // coverage from it.
        if (!holder.isFull() && (holder.getProcessedCache() == null || holder.getProcessedCache().size() == 0)) {
            return;
        }
        for (ExtentDataHolder child : children) {
            _dealWithLine(child, arr, times, isClose, ringType);
        }
    }

    //判断顺时针逆时针：按梯形法累加有向面积，结果为正返回true
    protected Boolean isClockwise(DoubleBuilder doubleBuilder) {
        int size = doubleBuilder.size();
        double d = 0;
        // Sums 0.5 * (y1 + y0) * (x1 - x0) over consecutive pairs. The segment back to the first
        // point only counts if the ring repeats it. For (0,0),(0,1),(1,1),(1,0),(0,0) the sum is
        // 1, so the result is true.
        for (int i = 0; i < size - 2; i += 2) {
            d += (0.5) * (doubleBuilder.get(i + 3) + doubleBuilder.get(i + 1)) * (doubleBuilder.get(i + 2) - doubleBuilder.get(i));
        }
        if (d > 0)
            return true;
        return false;
    }

    //将点交给图框裁剪，并追加裁剪产生的点
    protected double[] onePoint(double x, double y, Boxset boxset, DoubleBuilder doubleBuilder, boolean isClose) {
        // The Boxset receives the target builder and returns any extra values to append, or null.
        double[] points = boxset.push(x, y, doubleBuilder);
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                doubleBuilder.append(points[i]);
            }
        }
        return points;
    }

    //简化&精化
    protected DoubleBuilder simplify(DoubleBuilder doubleBuilder, GridExtent extent, double sqTolerance, double times, double[] bbox) {
        int size = doubleBuilder.size();
        double[] now = Boxset.createEmptyDoubleArray();
        // previous starts as Boxset's empty marker, so savePrecision recognises the first point.
        double[] previous = Boxset.createEmptyDoubleArray();
        long[] groupNow = new long[2];
        DoubleBuilder tmpDoubleBuilderGroup = BuilderCreator.createDouble();
        DoubleBuilder pointsNew = BuilderCreator.createDouble();
        // Always true here, so the grouping branch in savePrecision always runs.
        Boolean exactly = true;


        for (int i = 0; i < size / 2; i++) {
            double x = doubleBuilder.get(i * 2);
            double y = doubleBuilder.get(i * 2 + 1);
            toExtentCoordinate(x, y, extent, now, times, bbox);

            savePrecision(previous, now, groupNow, pointsNew, tmpDoubleBuilderGroup, 50.0, exactly);
        }

        switch (featrueType) {
            case LINESTRING:
                pointsNew = Simplify.simplifyDouglasPeucker(pointsNew, sqTolerance / 5);
                break;
            case MULTILINESTRING:
                pointsNew = Simplify.simplifyDouglasPeucker(pointsNew, sqTolerance / 5);
                break;
            case POLYGON:
                pointsNew = Simplify.simplifyRadialDist(pointsNew, sqTolerance);
                break;
            case MULTIPOLYGON:
                pointsNew = Simplify.simplifyRadialDist(pointsNew, sqTolerance);
                break;
            default:
                pointsNew = Simplify.simplifyDouglasPeucker(pointsNew, 0.025);
        }
        return pointsNew;

    }

    /**
     * Groups consecutive points that round to the same integer pixel, held in groupNow. The first
     * point is output immediately. When a point leaves the group's pixel, one or two group members
     * are emitted and the new point starts the next pixel. previous is assigned only on the first
     * point.
     */
    protected void savePrecision(double[] previous, double[] now, long[] groupNow, DoubleBuilder pointsNew, DoubleBuilder tmpDoubleBuilderGroup, Double buffer, Boolean exactly) {
        long nowX = Math.round(now[0]);
        long nowY = Math.round(now[1]);
        if (exactly) {
            if (Boxset.isEmpty(previous)) {
                //第一个点
                tmpDoubleBuilderGroup.append(now[0]);
                tmpDoubleBuilderGroup.append(now[1]);
                groupNow[0] = nowX;
                groupNow[1] = nowY;
                previous[0] = now[0];
                previous[1] = now[1];
                pointsNew.append(now[0]).append(now[1]);
                return;
            }
            //和同一个点打架
            if (nowX == groupNow[0] && nowY == groupNow[1]) {
                //加入组里面
                tmpDoubleBuilderGroup.append(now[0]);
                tmpDoubleBuilderGroup.append(now[1]);
                return;
            }
            //不是和同一个点打架了,已经离开组,进入到新的X组点

            if (tmpDoubleBuilderGroup.size() == 0) {
                pushIntoPointsNew(pointsNew, now[0], now[1]);
            } else if (tmpDoubleBuilderGroup.size() == 2) {
                pushIntoPointsNew(pointsNew, tmpDoubleBuilderGroup.get(0), tmpDoubleBuilderGroup.get(1));
            } else {

                // For groups of two or more points, the first member is kept if the group's pixel
                // is farther than buffer from previous. The last member is kept if the new point
                // is farther than buffer from the group's pixel. If neither holds, only the last
                // member is kept. With buffer 50, group pixel (10,10) and new point (70,10) give
                // 3600 > 2500, so the last member is kept.
                int mark = 0;
                double dx = groupNow[0] - previous[0];
                double dy = groupNow[1] - previous[1];
                if (dx * dx + dy * dy > buffer * buffer) {
                    pushIntoPointsNew(pointsNew, tmpDoubleBuilderGroup.get(0), tmpDoubleBuilderGroup.get(1));
                    mark = 1;
                }
                dx = now[0] - groupNow[0];
                dy = now[1] - groupNow[1];
                int size = tmpDoubleBuilderGroup.size();
                if (dx * dx + dy * dy > buffer * buffer) {
                    pushIntoPointsNew(pointsNew, tmpDoubleBuilderGroup.get(size - 2), tmpDoubleBuilderGroup.get(size - 1));
                    mark = 1;
                }
                if (mark == 0) {
                    pushIntoPointsNew(pointsNew, tmpDoubleBuilderGroup.get(size - 2), tmpDoubleBuilderGroup.get(size - 1));
                }
            }

            // The new pixel becomes the group key. The current point is pushed directly, so the
            // reset group only collects later points in that same pixel.
            groupNow[0] = nowX;
            groupNow[1] = nowY;
            tmpDoubleBuilderGroup.reset();
            pushIntoPointsNew(pointsNew, now[0], now[1]);
        }

    }

    protected void pushIntoPointsNew(DoubleBuilder pointsNew, double x, double y) {
        // Drops an immediate repeat of the last pair. pointsNew must already hold a pair, which
        // savePrecision guarantees by outputting the first point before any call here.
        if (pointsNew.get(pointsNew.size() - 2) != x || pointsNew.get(pointsNew.size() - 1) != y) {
            pointsNew.append(x).append(y);
        }
    }

    protected void toExtentCoordinate(double x, double y, GridExtent extent, double[] now, double times, double[] bbox) {
        // x is measured from the extent's left edge and y downward from its top, both in
        // resolution units, then rounded to 1/times. For example, left 100, resolution 0.5, x
        // 101.2345 and times 100 give 2.47.
        double _x = Math.round((x - extent.getLeft()) / extent.getResolution() * times) / times;
        double _y = Math.round((extent.getTop() - y) / extent.getResolution() * times) / times;
        now[0] = _x;
        now[1] = _y;
        // bbox grows only when given. NaN entries mark a side not yet set.
        if (bbox != null) {
            if (Double.isNaN(bbox[0]) || bbox[0] > _x)
                bbox[0] = _x;
            if (Double.isNaN(bbox[1]) || bbox[1] > _y)
                bbox[1] = _y;
            if (Double.isNaN(bbox[2]) || bbox[2] < _x)
                bbox[2] = _x;
            if (Double.isNaN(bbox[3]) || bbox[3] < _y)
                bbox[3] = _y;
        }
    }


    //点

    protected void dealWithPoint(double x, double y, ExtentDataHolderArray array) {
        // Each holder at a saved level whose box contains the point stores it once in pixel
        // coordinates. No clipping, caches or tree recursion are involved, and times is cast to
        // int.
        ExtentDataHolder[] holderArr = array.getExtentDataHolderArr();
        //精度
        int times = (int) Math.pow(base_times, array.getMainHolder().getAccuracy().intValue());
        for (ExtentDataHolder holder : holderArr) {
            if (!array.isSave(holder.getLevel()))
                continue;
            GridExtent extent = holder.getExtent();
            Boxset boxset = holder.getBoxset();
            if (!boxset.in(x, y))
                continue;
            double[] now = Boxset.createEmptyDoubleArray();
            toExtentCoordinate(x, y, extent, now, times, null);
            holder.savePoint(now[0], now[1], times);
        }
    }
}
