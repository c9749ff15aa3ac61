/*
 * Splits a grid cell's clipped geometry down a quadtree toward endLevel and collects the cells
 * that cover it, running as a fork/join task through compute. Each child cell is clipped against
 * its parent's clipped geometry, not the original shape, so the input handed down shrinks level by
 * level. A child whose whole cell lies inside its clipped geometry is kept as a full cell and is
 * not split again, while partial children go on down to endLevel. While endLevel is at least four
 * levels below the children, children become forked subtasks that are joined after all are forked;
 * nearer to endLevel the work stays in the calling thread.
 */
package com.garralin.vtile.transform.task;

import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.bean.ExtentGeometry;
import com.garralin.vtile.transform.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.overlay.OverlayOp;

public class ExtentGeometryForkTask extends RecursiveTask<List<ExtentGeometry>> {

	public static final double[] areas = new double[] { 518400.0, 129600.0, 32400.0, 8100.0, 2025.0, 506.25,
			126.5625, 31.640625, 7.91015625, 1.9775390625, 0.494384765625, 0.12359619140625, 0.0308990478515625,
			0.007724761962890625, 0.0019311904907226562, 0.00048279762268066406, 0.00012069940567016602,
			3.0174851417541504e-05, 7.543712854385376e-06, 1.885928213596344e-06 };

	/**
	 * Cell and clipped geometry this task splits; its isFull flag decides whether splitting stops
	 * early.
	 */
	ExtentGeometry holder;
	IGridSystem grid;
	/**
	 * Compared against int levels, so it is unboxed and must not be null.
	 */
	Integer endLevel;

	public ExtentGeometryForkTask(ExtentGeometry eg, IGridSystem grid, Integer endLevel) {
		this.holder = eg;
		this.grid = grid;
		this.endLevel = endLevel;
	}

	@Override
	protected List<ExtentGeometry> compute() {
		// A full cell above endLevel needs no splitting and is returned as the whole result.
		if (holder.getExtent().getLevel() < endLevel && holder.isFull()) {
			List<ExtentGeometry> l = new ArrayList<ExtentGeometry>(1);
			l.add(holder);
			return l;
		}

		List<ExtentGeometry> result = new ArrayList<ExtentGeometry>();
		// Example: holder at level 10 with endLevel 12 gives subLevel 11, and 12 - 11 = 1 selects
		// the in-thread loop; holder at level 2 gives 12 - 3 = 9 and selects the fork branch.
		Integer subLevel = holder.getExtent().getLevel() + 1;

		// 距离endLevel不足4级时,在当前线程中逐级相交
		// 否则拆分子任务递归,直到出现内圆的格子,或者到达endlevel层级即终止
		if (endLevel - subLevel < 4) {
			List<ExtentGeometry> currentLevelExtents = new ArrayList<ExtentGeometry>(1);
			currentLevelExtents.add(holder);

			// Each pass turns the partial cells of one level into their clipped children at the
			// next level; full children go to result at once, so after the endLevel pass only
			// partial endLevel cells remain in currentLevelExtents.
			for (int currentSubLevel = subLevel; currentSubLevel <= endLevel.intValue(); currentSubLevel++) {
				List<ExtentGeometry> nextLevelExtents = new ArrayList<ExtentGeometry>(4);
				for (ExtentGeometry extentGeometry : currentLevelExtents) {
					List<GridExtent> sub = buildDownArray(extentGeometry.getExtent(), grid);
					for (GridExtent subExtent : sub) {
						if (extentGeometry.isFull()) {
							// 如果父格是内圆格,则所有子格都是内圆格,没必要相交
							result.add(new ExtentGeometry(subExtent, getGeometryByExtent(subExtent), true));
						} else {
							// 父格未被完全覆盖,子格需要相交
							Geometry extentGeom = getGeometryByExtent(subExtent);
							// Clipping against the parent's clipped geometry rather than the whole
							// input keeps each overlay small.
							Geometry intersection = getIntersectionWithExtent(extentGeometry.getGeometry(), extentGeom);
							// Children the geometry does not reach are dropped and produce no
							// output.
							if (intersection == null || intersection.isEmpty())
								continue;
							// Full means the cell square lies entirely within the clipped
							// geometry.
							boolean isFull = extentGeom.coveredBy(intersection);
							ExtentGeometry subHolder = new ExtentGeometry(subExtent, intersection, isFull);
							if (isFull) {
								// 内圆格,肯定是最大的那种,不需要继续出来
								result.add(subHolder);
							} else {
								nextLevelExtents.add(subHolder);
							}
						}
					}
				}
				currentLevelExtents = nextLevelExtents;
			}
			// These are the partial cells left at endLevel.
			result.addAll(currentLevelExtents);
		} else {

			List<GridExtent> sub = buildDownArray(holder.getExtent(), grid);
			List<ExtentGeometryForkTask> tasks = new ArrayList<ExtentGeometryForkTask>(4);

			for (GridExtent subExtent : sub) {
				Geometry extentGeom = getGeometryByExtent(subExtent);
				Geometry intersection = getIntersectionWithExtent(holder.getGeometry(), extentGeom);
				if (intersection == null || intersection.isEmpty())
					continue;
				boolean isFull = extentGeom.coveredBy(intersection);
				ExtentGeometry subHolder = new ExtentGeometry(subExtent, intersection, isFull);

				// Full children above endLevel stop here, children at endLevel are kept whether
				// full or not, and every other child gets its own task.
				if (subExtent.getLevel() < endLevel && isFull) {
					// 内圆格,肯定是最大的那种,不需要继续出来
					result.add(subHolder);
				} else if (subExtent.getLevel() == endLevel) {
					// 达到要求的层级了,并且不是内圆格了,直接放入结果集
					result.add(subHolder);
				} else {
					ExtentGeometryForkTask fork = new ExtentGeometryForkTask(subHolder, grid, endLevel);
					tasks.add(fork);
					// fork queues the subtask at once, so sibling subtasks can run in parallel
					// before any join.
					fork.fork();
				}
			}

			// Joining only after every fork lets siblings proceed concurrently; joined results
			// follow fork order, after the children added directly.
			for (ExtentGeometryForkTask task : tasks) {
				result.addAll(task.join());
			}
		}
		return result;
	}

	/**
	 * 生成一个格子的4个子格
	 */
	private static List<GridExtent> buildDownArray(GridExtent extent, IGridSystem grid) {
		List<GridExtent> list = new ArrayList<GridExtent>();
		int x = extent.getX();
		int y = extent.getY();
		int l = extent.getLevel() + 1;
		// Children sit at doubled coordinates on the next level: cell (3, 5) at level 4 gives (6,
		// 10), (7, 10), (6, 11) and (7, 11) at level 5.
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
	 * 根据面积快速计算出内圆格的等级
	 */
	private static Integer getLevelByArea(double area, int level) {
		for (int i = 0; i < level; i++) {
			if (area > areas[i]) {
				return i;
			}
		}
		return level;
	}

	/**
	 * 相交,构造OverlayOp
	 * 
	 * @param geometry
	 * @param extentGeom
	 * @return 相交结果
	 */
	private static Geometry getIntersectionWithExtent(Geometry geometry, Geometry extentGeom) {
		// Code 1 is the JTS OverlayOp.INTERSECTION code, so this returns the overlap of the cell
		// and the geometry.
		OverlayOp op = new OverlayOp(extentGeom, geometry);
		Geometry intersectArea = op.getResultGeometry(1);

		return intersectArea;
	}

	/**
	 * 获取一个格子的Geometry对象
	 */
	private static Geometry getGeometryByExtent(GridExtent extent) {
		double[] points = GeometryUtils.getDoubleArrayFromExtent4Point(extent.getBBoxCoordinates());
		return GeometryUtils.getPolygonFromPoints(points);

	}
}
