/*
 * Cuts one vector feature into the grid tiles of a target level. The envelope area of the feature
 * picks a coarser root level, and the tiles there that intersect the feature are clipped. Each
 * clipped piece is then split into four children and clipped again, level by level, until the
 * target level is reached. Children found to lie wholly inside the feature skip further overlay,
 * and every tile outline is a densified polygon so coverage tests stay accurate. Each resulting
 * tile gives a row with its key, the feature attributes, the clipped geometry and its area, plus a
 * share of a supplied area value when an area field is set.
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
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.utils.GeometryUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.overlay.OverlayOp;

/**
 * 矢量分幅裁切
 */
public class FeatureTileCutCell extends AbstractLayerTileCell
		implements ITileCutterCell<Object[], List<Object[]>> {

	/**
	 * Only stored and exposed through the accessors below; cut never reads it.
	 */
	protected String[] groupFields;

	/**
	 * When non-null, cut expects an area value third from the end of each input row and adds a
	 * column with that value split across the tiles to every output row; the name itself is never
	 * used for a lookup.
	 */
	protected String areaField;
	/**
	 * 数据类型，默认为矢量图层
	 */
	protected TILE_TYPE tileType = TILE_TYPE.vector_tile;
	/**
	 * 切分网格
	 */
	private final IGridSystem grid;
	/**
	 * 各层级单个切片的面积阈值，用于根据外包面积确定根层级
	 */
	public static final double[] areas = new double[] { 518400D, 129600D, 32400D, 8100D, 2025D, 506.25, 126.5625, 31.640625, 7.91015625,
			1.9775390625, 0.494384765625, 0.12359619140625, 0.0308990478515625, 0.007724761962890625, 0.0019311904907226562,
			0.00048279762268066406, 0.00012069940567016602, 3.0174851417541504E-5, 7.543712854385376E-6,
			1.885928213596344E-6 };

	/**
	 * 构造函数，初始化参数
	 *
	 * @param layer       图层
	 * @param grid        切分网格
	 * @param groupFields 分组字段
	 * @param areaField   面积字段
	 * @param level       目标层级
	 */
	public FeatureTileCutCell(ILayer layer, IGridSystem grid, String[] groupFields, String areaField, Integer level) {
		this.layer = layer;
		this.groupFields = groupFields;
		this.areaField = areaField;
		this.mainLevel = level;
		this.grid = grid;

	}

	/**
	 * 初始化，空实现
	 */
	@Override
	public void init() {
	}

	/**
	 * 对给定的要素数据进行切分
	 *
	 * @param data 要素数据
	 * @return 返回一个包含 Object[] 的 List
	 */
	@Override
	public List<Object[]> cut(Object[] data, TileCutOptions options) throws Exception {
		// A null row yields null rather than an empty list, so callers must handle both.
		if (data == null) {
			return null;
		}
		int fieldsNum = data.length;
		// The geometry is always the last element of the row, and it is removed from the
		// attributes passed on.
		int spatialIndex = fieldsNum - 1;
		GeoBuffer geo = ((Geom) data[spatialIndex]).toGeoBuffer();
		Object[] item = ArrayUtils.remove(data, spatialIndex);
		Double standardArea = null;
		if (areaField != null) {
			// Third from the end of the original row; only the last element has been removed so
			// far, so the same index still finds the value in item. Any value that is not a
			// BigDecimal is cast to Double.
			int areaFieldIndex = fieldsNum - 3;
			standardArea = data[areaFieldIndex] instanceof BigDecimal ? ((BigDecimal) data[areaFieldIndex]).doubleValue()
					: ((Double) data[areaFieldIndex]).doubleValue();
			item = ArrayUtils.remove(item, areaFieldIndex);
		}
		// Effectively final copy so the lambdas below can capture it; every output row holds this
		// same array instance.
		Object[] fitem = item;
		// Checked before any geometry work, and a cancelled cut returns null.
		if (isCancel()) {
			return null;
		}
		Geometry geometry = geo.toJTSGeometry();
		// 外包切片
		List<ExtentGeometry> extents = this.getRootExtentByEnv(geometry);
		// When no root tile intersects the geometry, an empty list is returned rather than null.
		if (extents.isEmpty()) {
			return new ArrayList<>();
		}
		// 根切片层级
		Integer rootLevel = extents.get(0).getExtent().getLevel();
		// 从根层级到目标层级，逐层计算被切片

		if (rootLevel != mainLevel) {

			// getLevelByArea never returns more than mainLevel, so here the root is coarser and
			// the pieces are refined downward one level per pass.
			extents = this.getExtentByRoot(extents, rootLevel, mainLevel);
		}
		Double sumArea = null;
		if (areaField != null) {
			// 计算切片的总面积
			sumArea = extents.stream().mapToDouble(extentGeometry -> extentGeometry.getArea()).sum();
		}
		Double fsumArea = sumArea;
		List<Object[]> result = null;
		if (areaField != null) {
			Double finalStandardArea = standardArea;
			// The supplied area is split in proportion to each piece's area: pieces of area 1 and
			// 3 with a standard area of 100 get 25 and 75. The row holds the tile key, the
			// attributes, the clipped geometry, the piece area and the split area.
			result = extents.stream().map(extentGeometry -> new Object[] { extentGeometry.getExtent().getKey(), fitem, extentGeometry.getGeometry(), extentGeometry.getArea(), extentGeometry.getArea() / fsumArea * finalStandardArea }).collect(Collectors.toList());
		} else {
			// Same row layout without the split area column.
			result = extents.stream().map(extentGeometry -> new Object[] { extentGeometry.getExtent().getKey(), fitem, extentGeometry.getGeometry(), extentGeometry.getArea() }).collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * Refines the clipped pieces one level per pass: each piece's tile is split into its four
	 * children, and only the children overlapping the piece are kept, so the list at targetLevel
	 * holds every target tile the feature touches. cut calls it only when the levels differ; with
	 * no pass run, the result would stay null.
	 */
	private List<ExtentGeometry> getExtentByRoot(List<ExtentGeometry> rootMaps, Integer rootLevel, Integer targetLevel) {
		List<ExtentGeometry> nextLevelExtents = null;
		List<GridExtent> sub = null;
		while (rootLevel < targetLevel) {
			nextLevelExtents = new ArrayList<>(rootMaps.size() * 4);
			for (ExtentGeometry holder : rootMaps) {
				// 初始化下一层级切片
				sub = buildDownArray(holder.getExtent());
				for (GridExtent subExtent : sub) {
					// 完全包含，避免精确计算，直接下一级
					if (holder.isFull()) {
						// A full parent lies entirely inside the feature, so each child does too;
						// the child outline is used as its geometry and no overlay is run.
						nextLevelExtents.add(new ExtentGeometry(subExtent, getGeometryByExtent(subExtent), true));
					} else {
						Geometry extentGeom = getGeometryByExtent(subExtent);
						// Clipping against the parent's already clipped piece, not the whole
						// feature, keeps each overlay small.
						Geometry intersection = getIntersectionWithExtent(holder.getGeometry(), extentGeom);
						if (intersection != null && !intersection.isEmpty()) {
							// The child is marked full when its whole outline lies within the
							// clipped part, which lets the next pass skip overlay for its
							// children.
							boolean isFull = extentGeom.coveredBy(intersection);
							nextLevelExtents.add(new ExtentGeometry(subExtent, intersection, isFull));
						}
					}

				}
			}
			// 更新层级以及切片
			rootMaps = nextLevelExtents;
			rootLevel++;
		}
		return nextLevelExtents;
	}

	/**
	 * 下一级子切片
	 *
	 * @param extent 当前切片
	 * @return 子切片数组
	 */
	private List<GridExtent> buildDownArray(GridExtent extent) {
		List<GridExtent> list = new ArrayList<>();
		int x = extent.getX();
		int y = extent.getY();
		int l = extent.getLevel() + 1;
		// Children sit at doubled column and row indices one level down: tile (3,5) at level 4
		// gives (6,10), (7,10), (6,11) and (7,11) at level 5.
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

	/**
	 * 根据要素外包面积确定根层级，计算该层级上与要素相交的切片及相交几何
	 */
	private List<ExtentGeometry> getRootExtentByEnv(Geometry geometry) throws Exception {
		// Candidate tiles come from scanning the bounding envelope, while clipping uses the real
		// geometry, so tiles that only touch the envelope are dropped.
		Geometry env = geometry.getEnvelope();
		List<ExtentGeometry> rootMaps = new ArrayList<>(4);
		double envArea = env.getArea();
		Integer rootLevel = getLevelByArea(envArea);
		double[][] points = GeometryUtils.getPointsFromGeometry(env);
		ScanLine scanLine = new ScanLine(1, new Integer[]{rootLevel}, grid);
		scanLine.calculate(points);
		// For the requested level, the scan line gives a set of "col_row" strings, which are split
		// on the underscore into tile indices.
		Set<String> set = (Set) scanLine.getExtents().get(rootLevel);
		for (String colrow : set) {
			int x = Integer.valueOf(colrow.split("_")[0]);
			int y = Integer.valueOf(colrow.split("_")[1]);
			GridExtent extent = grid.getExtent(rootLevel, x, y);
			Geometry extentGeom = this.getGeometryByExtent(extent);

			Geometry intersection = getIntersectionWithExtent(geometry, extentGeom);
			if (intersection != null && !intersection.isEmpty()) {
				// Root pieces are never marked full, so the first refinement pass always computes
				// overlays.
				rootMaps.add(new ExtentGeometry(extent, intersection, false));
			}

		}
		return rootMaps;
	}

	/**
	 * Intersects the geometry with a tile outline using the JTS overlay intersection opcode. If
	 * the overlay throws, the geometry is repaired with GeometryFixer and the overlay is tried
	 * once more; a second failure propagates to cut.
	 */
	private Geometry getIntersectionWithExtent(Geometry geometry, Geometry extentGeom) {

		OverlayOp op = new OverlayOp(extentGeom, geometry);
		Geometry intersectArea = null;
		try {
			intersectArea = op.getResultGeometry(1);
		} catch (Exception e) {
			//矫正矢量
			geometry = GeometryFixer.fix(geometry);
			op = new OverlayOp(extentGeom, geometry);
			intersectArea = op.getResultGeometry(1);
		}
		return intersectArea;
	}


	private Geometry getGeometryByExtent(GridExtent extent) {
		double[] points = getDenseExtentGeometryPoints(extent);
		return GeometryUtils.getPolygonFromPoints(points);

	}

	/**
	 * 对传入的切片计算密集点，即沿切片每条边按层级分辨率确定的间隔进行插值，利于准确计算几何覆盖关系
	 *
	 * @param extent 网格切片
	 * @return 点集合
	 */
	private double[] getDenseExtentGeometryPoints(GridExtent extent) {
		double res = extent.getGrid().getResolution(extent.getLevel());
		// The spacing is the edge length divided by (res * 512 * 110000 / 70), and the
		// left-to-right width sets the spacing for all four edges.
		double meter = res * 512 * 110000;
		double len = extent.getRight() - extent.getLeft();
		// 初始点
		double interval = len / (meter / 70);
		DoubleBuilder doubleBuilder = new DoubleBuilderL();
		// The ring starts at the bottom-left corner and runs clockwise: up the left edge, along
		// the top, down the right edge and back along the bottom.
		doubleBuilder.append(extent.getLeft());
		doubleBuilder.append(extent.getBottom());
		// 左 自下向上
		for (double y = extent.getBottom() + interval; y < extent.getTop(); y = y + interval) {
			doubleBuilder.append(extent.getLeft());
			doubleBuilder.append(y);
		}
		// top 自左向右
		doubleBuilder.append(extent.getLeft());
		doubleBuilder.append(extent.getTop());

		for (double x = extent.getLeft() + interval; x < extent.getRight(); x = x + interval) {
			doubleBuilder.append(x);
			doubleBuilder.append(extent.getTop());
		}
		//右 自上向下
		doubleBuilder.append(extent.getRight());
		doubleBuilder.append(extent.getTop());
		for (double y = extent.getTop() - interval; y > extent.getBottom(); y = y - interval) {
			doubleBuilder.append(extent.getRight());
			doubleBuilder.append(y);
		}
		// bottom 自右向左
		doubleBuilder.append(extent.getRight());
		doubleBuilder.append(extent.getBottom());

		for (double x = extent.getRight() - interval; x > extent.getLeft(); x = x - interval) {
			doubleBuilder.append(x);
			doubleBuilder.append(extent.getBottom());
		}
		// Repeating the first point closes the ring for polygon construction.
		doubleBuilder.append(extent.getLeft());
		doubleBuilder.append(extent.getBottom());
		doubleBuilder.trimToSize();
		return doubleBuilder.toArray();
	}

	/**
	 * Returns the first level below mainLevel whose threshold the envelope area exceeds; each
	 * table entry is a quarter of the one before, matching four children per tile. For area 10000
	 * with mainLevel 10, 10000 > 8100 at index 3 gives root level 3. An area above none of the
	 * checked thresholds, such as 0 for a point, falls back to mainLevel.
	 */
	private Integer getLevelByArea(double area) {
		for (int i = 0; i < this.mainLevel; i++) {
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
