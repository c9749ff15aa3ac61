/*
 * Clips a stream of coordinates against a tile extent widened by a buffer. Each point is sorted
 * into one of eight outer zones or the inside, and the code emits the edge crossings and box
 * corners that a clipped path needs. Callers feed points one at a time to push. push keeps the
 * first, previous, pending and current points in shared Node fields. It uses passrule and the
 * cross table to decide whether a segment can reach the box, and it defers a point whose segment
 * cannot. calcIntersections turns a zone pair into coordinates through calculate and
 * getCrossPoint, and adds a corner when the last kept coordinate and the new crossing lie on the
 * two edges that meet there. The node state carries over from call to call until reset, while
 * getCrossPoints, in and isFull answer single questions about the same box.
 */
package com.garralin.vtile.transform.tools;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.spatial.tool.SimpleGISTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one buffered box and the clipping state of the path being pushed, so one instance can
 * follow only one path at a time.
 */
public class Boxset {
	/**
	 * Zone codes run from 1 to 9 in the order left, left-bottom, bottom, right-bottom, right,
	 * right-top, top, left-top, inside. passrule indexes the cross table with code minus one, and
	 * getCrossPoint reuses the four plain-side codes as edge codes, so the values must not change.
	 */
	public static final int ZONE_L = 1;
	public static final int ZONE_LB = 2;
	public static final int ZONE_B = 3;
	public static final int ZONE_RB = 4;
	public static final int ZONE_R = 5;
	public static final int ZONE_RT = 6;
	public static final int ZONE_T = 7;
	public static final int ZONE_LT = 8;
	public static final int ZONE_IN = 9;

	/**
	 * Results of passrule. ASSERT_SAVE means the segment between two zones may touch the box, so
	 * its crossings are computed. ASSERT_QUESTION means it cannot, so push parks the point in
	 * _question.
	 */
	public static final int ASSERT_SAVE = 1;
	public static final int ASSERT_QUESTION = 2;

	public static final int IN = 1;
	public static final int OUT = 2;
	/**
	 * Zone of a Node whose point is not yet classified; passrule treats any zone below ZONE_L as
	 * crossable.
	 */
	private static final int NONE = 0;

	// 交点通过规则
	boolean[][] ASSERT_CROSS_TABLE = { // 左 左下 下 右下 右 右上 上 左上 中
			{ false, false, true, true, true, true, true, false, true },// 左
			{ false, false, false, false, true, true, true, false, true },// 左下
			{ true, false, false, false, true, true, true, true, true },// 下
			{ true, false, false, false, false, false, true, true, true },// 右下
			{ true, true, true, false, false, false, true, true, true },// 右
			{ true, true, true, false, false, false, false, false, true },// 右上
			{ true, true, true, true, true, false, false, false, true },// 上
			{ false, false, true, true, true, false, false, false, true },// 左上
			{ true, true, true, true, true, true, true, true, true }// 中
	};

	/**
	 * Unbuffered extent; isFull tests its corners, while every zone and edge test uses the
	 * buffered bounds below.
	 */
	private GridExtent extent;

	/**
	 * Buffered bounds fixed at construction. zoneOf treats them as a closed box, so a point
	 * exactly on an edge is ZONE_IN.
	 */
	private final double left;
	private final double bottom;
	private final double right;
	private final double top;

	/**
	 * Each edge is stored as x1, y1, x2, y2, with the first endpoint at the lower or left end;
	 * onEdge relies on that order for its strict betweenness test.
	 */
	private final double[] topLine;
	private final double[] bottomLine;
	private final double[] leftLine;
	private final double[] rightLine;

	/**
	 * Starts true. calculate sets it false whenever a segment starts or ends inside, and
	 * getCrossPoint sets it false whenever its first line is hit. reset does not restore it, so it
	 * reflects every segment this instance has processed.
	 */
	private boolean include = true;

	/**
	 * _first keeps the opening point of a path that began outside the box and serves as a second
	 * chance in push until a point has been kept. _previous is the last point the path advanced
	 * to, and _now is the point being pushed.
	 */
	public Node _first = new Node();
	public Node _previous = new Node();
	public Node _now = new Node();
	/**
	 * Latest outside point whose segment from the previous point could not reach the box; a later
	 * push either resolves it or replaces it.
	 */
	private Node _question = new Node();

	public double getLeft() {
		return left;
	}

	public double getBottom() {
		return bottom;
	}

	public double getRight() {
		return right;
	}

	public double getTop() {
		return top;
	}

	public Boolean getInclude() {
		return include;
	}

	public GridExtent getExtent() {
		return extent;
	}

	/**
	 * Mutable point with its zone. An x and y both equal to Double.MAX_VALUE mark it as empty, and
	 * push reuses the same four instances rather than allocating new ones.
	 */
	static class Node {
		public double x;
		public double y;
		public int zone;

		public Node() {
			this.y = Double.MAX_VALUE;
			this.x = Double.MAX_VALUE;
			this.zone = NONE;
		}

		public Node(double px, double py, int nzone) {
			this.assign(px, py, nzone);
		}

		public Node assign(double px, double py, int nzone) {
			this.x = px;
			this.y = py;
			this.zone = nzone;

			return this;
		}

		public Node assignWith(Node other) {
			this.assign(other.x, other.y, other.zone);
			return this;
		}

		/**
		 * Restores the sentinel state that isEmpty detects.
		 */
		public void reset() {
			this.y = Double.MAX_VALUE;
			this.x = Double.MAX_VALUE;
			this.zone = NONE;
		}

		/**
		 * Only the coordinates are checked; the zone is ignored.
		 */
		public boolean isEmpty() {
			return this.x == Double.MAX_VALUE && this.y == Double.MAX_VALUE;
		}

		/**
		 * Recomputes the zone against the given box and stores it before returning it.
		 */
		public int zoneOf(Boxset bs) {
			return (zone = Boxset.zoneOf(x, y, bs));
		}
	}

	/**
	 * A null bufferPercent defaults to 5. The absolute buffer comes from extent.getBuffer and
	 * widens all four sides by the same amount; for example, an extent 0..10 with a buffer of 1
	 * gives left -1, right 11, bottom -1 and top 11.
	 */
	public Boxset(GridExtent extent, Integer bufferPercent) {
		if (bufferPercent == null) {
			bufferPercent = 5;
		}
		double buffer = extent.getBuffer(bufferPercent);
		// 计算瓦片边界（考虑到缓冲区）
		left = extent.getLeft() - buffer;
		right = extent.getRight() + buffer;
		bottom = extent.getBottom() - buffer;
		top = extent.getTop() + buffer;
		// 计算边界线
		topLine = new double[] { left, top, right, top };
		bottomLine = new double[] { left, bottom, right, bottom };
		leftLine = new double[] { left, bottom, left, top };
		rightLine = new double[] { right, bottom, right, top };
		this.extent = extent;
	}

	/**
	 * Inclusive test against the buffered bounds, so a point on an edge counts as in.
	 */
	public boolean in(double x, double y) {
		if (x < left || x > right) {
			return false;
		}
		if (y < bottom || y > top) {
			return false;
		}
		return true;
	}

	/**
	 * Matches when either coordinate exactly equals one of the four buffered bounds; the other
	 * coordinate is not range-checked.
	 */
	public boolean on(double x, double y) {
		return x == left || x == right || y == bottom || y == top;
	}

	/**
	 * For a vertical edge, x must equal edge[0] within doubleEqual and y must lie strictly between
	 * edge[1] and edge[3]. Otherwise y must equal edge[1] and x must lie strictly between edge[0]
	 * and edge[2]. Corners give false: (left, top) tested on topLine enters the first branch, and
	 * top < top fails.
	 */
	public boolean onEdge(double x, double y, double[] edge) {
		if (doubleEqual(x, edge[0])) {
			return edge[1] < y && y < edge[3];
		} else if (doubleEqual(y, edge[1])) {
			return edge[0] < x && x < edge[2];
		} else {
			return false;
		}
	}

	// 路径复位，待处理节点复位
	public void reset() {
		// Clears the four path nodes so the next push starts a new path; include and the box
		// itself are kept.
		_previous.reset();
		_question.reset();
		_now.reset();
		_first.reset();
	}

	/**
	 * Rows of the cross table are the earlier zone and columns the later one, both in zone-code
	 * order. An entry is false exactly when both zones lie beyond the same edge line, so their
	 * segment cannot reach the box. For example, left and left-top both lie left of left.
	 */
	public int passrule(int priorZone, int nowZone) {
		if (priorZone < ZONE_L || nowZone < ZONE_L) { // 象限未确定时视为可以穿过
			return ASSERT_SAVE;
		}

		// Example: prior ZONE_L (1) and now ZONE_B (3) read row 0, column 2, which is true, so the
		// result is ASSERT_SAVE. ZONE_L to ZONE_LB reads row 0, column 1, which is false, so the
		// result is ASSERT_QUESTION.
		boolean flag = ASSERT_CROSS_TABLE[priorZone - 1][nowZone - 1];
		return flag ? ASSERT_SAVE : ASSERT_QUESTION;
	}

	/**
	 * The x test comes first, so corner zones win over plain sides. The comparisons are strict, so
	 * (left, top) is ZONE_IN and (left - 1, top) is ZONE_L.
	 */
	public static int zoneOf(double x, double y, Boxset bs) {
		if (x < bs.left) {
			if (y > bs.top) {
				return ZONE_LT;
			}

			if (y < bs.bottom) {
				return ZONE_LB;
			}

			return ZONE_L;
		}

		if (x > bs.right) {
			if (y > bs.top) {
				return ZONE_RT;
			}

			if (y < bs.bottom) {
				return ZONE_RB;
			}

			return ZONE_R;
		}

		if (y > bs.top) {
			return ZONE_T;
		}

		if (y < bs.bottom) {
			return ZONE_B;
		}

		return ZONE_IN;
	}

	/**
	 * Same sentinel convention as Node: an array is empty when it is null or when its first two
	 * values are both Double.MAX_VALUE. A non-null array must have at least two elements.
	 */
	public static boolean isEmpty(double[] array) {
		if (array == null) {
			return true;
		} else {
			if (array[0] == Double.MAX_VALUE && array[1] == Double.MAX_VALUE) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns a new sentinel pair that isEmpty reports as empty.
	 */
	public static double[] createEmptyDoubleArray() {
		return new double[] { Double.MAX_VALUE, Double.MAX_VALUE };
	}

	/**
	 * 接收一个点的坐标，根据当前待处理的点，返回处理后需要保留的坐标点
	 * 
	 * @return 没有可保留的点时返回null
	 */
	public double[] push(double x, double y, DoubleBuilder xPointCoords) {
		// Classifies the point, then takes one of three branches: nothing seen yet, an outside
		// start still pending, or a path already under way. The result is a flat list of x, y
		// pairs to append, and null means nothing is kept for this point yet. xPointCoords is only
		// read, through calcIntersections, to look at the last coordinate already kept.
		_now.assign(x, y, zoneOf(x, y, this));

		boolean previousEmpty = _previous.isEmpty();
		boolean questionEmpty = _question.isEmpty();
		double[] returnPoint = null;
		// First point of a path. An inside point is kept as is; an outside point becomes both
		// _first and _question and nothing is emitted.
		if (previousEmpty && questionEmpty) {// 上一个点和待判断点均为空
			if (_now.zone == ZONE_IN) { // 第一个点就在内部，直接保存
				_previous.assignWith(_now);
				// The point becomes previous, and _first stays empty in this branch.
				return new double[] { _now.x, _now.y };
			} else { // 第一个点不在内部
				_first.assignWith(_now); // 第一个点为可能出界的点
				_question.assignWith(_now);// 待判断点中存入第一个点，待判断
				return null; // 都不保存
			}
		} else if (previousEmpty && !questionEmpty) {
			if (ASSERT_SAVE == passrule(_question.zone, _now.zone)) {
				// 待判断点和当前点可以穿过
				return handleFirstQuestionAndNow(xPointCoords);
			} else if (ASSERT_SAVE == passrule(_first.zone, _now.zone)) {
				// 第一个点和当前点可以穿过
				return handleFirstQuestionAndNow(xPointCoords);
			} else {
				// 第一个点、待判断点和当前点均不能穿过，将待判断点更换为当前点
				_question.assignWith(_now);
				return null;
			}
		} else {
			// A path is under way. When the previous point can reach the box together with this
			// one, any pending point is resolved through it. Otherwise, if the pending point can
			// reach the box with this one, it is resolved that way, and if not this point becomes
			// the pending one.
			if (ASSERT_SAVE == passrule(_previous.zone, _now.zone)) {
				// 1.当前点和prior上一个点可以穿过
				if (!questionEmpty) {
					// 1.1 待判断不为空
					return handlePriorQuestionAndNow(xPointCoords);
				} else {
					// 1.2 待判断为空
					returnPoint = calcIntersections(_previous, _now, xPointCoords);
					// previous advances only after the crossings are computed, because
					// calcIntersections reads the old previous as the start of the segment.
					_previous.assignWith(_now);
					return returnPoint;
				}
			} else {
				// 2.当前点和上一个点不可以穿过
				if (!questionEmpty && ASSERT_SAVE == passrule(_question.zone, _now.zone)) {
					// 2.1 待判断覆盖
					return handlePriorQuestionAndNow(xPointCoords);
				} else {
					// 2.2 将待判定覆盖为当前值
					_question.assignWith(_now); // 该点不保存
					// Nothing is emitted, and the overwritten pending point is discarded, so only
					// the latest blocked point takes part when a later point can reach the box.
					return null;
				}
			}
		}
	}

	/**
	 * 计算上一个点、待判断点和当前点之间的交点并合并
	 */
	private double[] handlePriorQuestionAndNow(DoubleBuilder xPointCoords) {
		// Resolves previous to pending and then pending to current. Both calls read the same last
		// pair of xPointCoords, because this method does not append to the builder.
		double[] crossPoint_Previous_Question = calcIntersections(_previous, _question, xPointCoords);

		double[] crossPoint_Question_Now = calcIntersections(_question, _now, xPointCoords);

		double[] returnPoint = null;

		// Either segment may yield null, for example when both of its ends share a zone. The
		// non-null one is used alone; when both are non-null they are concatenated in path order.
		if (crossPoint_Previous_Question == null) {
			returnPoint = crossPoint_Question_Now;
		}
		else if (crossPoint_Question_Now == null) {
			returnPoint = crossPoint_Previous_Question;
		}
		else {
			returnPoint = combineDoubleArray(crossPoint_Previous_Question, crossPoint_Question_Now);
		}

		// 重置待判定点和上一个点

		_question.reset();
		// Clearing the pending point and moving previous to now must come after both calculations,
		// which read the old values.
		_previous.assignWith(_now);
		return returnPoint;
	}

	/**
	 * 计算第一个点、待判断点和当前点之间的交点并合并
	 */
	private double[] handleFirstQuestionAndNow(DoubleBuilder xPointCoords) {
		// Same resolution as handlePriorQuestionAndNow, but it starts from the path's first point
		// and is used while nothing has been kept. combineDoubleArray drops a null side and
		// returns null only when both sides are null.
		double[] crossPoint_frist_question = calcIntersections(_first, _question, xPointCoords);
		double[] crossPoint_question_now = calcIntersections(_question, _now, xPointCoords);

		double[] returnPoint = combineDoubleArray(crossPoint_frist_question, crossPoint_question_now);

		// 重置待判定点和上一个点

		_question.reset();
		// _first is left as is; once previous is set, push no longer consults it until reset.
		_previous.assignWith(_now);
		return returnPoint;
	}

	/**
	 * 计算两点连线与边界的交点，必要时在前面补充角点
	 */
	private double[] calcIntersections(Node start, Node end, DoubleBuilder xPointCoords) {
		// The start and end zones come from the Node fields, so each zone must already be set, as
		// push does through zoneOf. A null result from calculate means no coordinate and skips the
		// corner check.
		double[] xret = calculate(start.zone
				, end.zone
				, start
				, end);
		if (null == xret) {
			return xret;
		}
		// With no kept coordinates there is no earlier edge point to connect to, so no corner is
		// added.
		if (null == xPointCoords || 0 == xPointCoords.size()) {
			return xret;
		}
		// Reads the last x, y pair of the builder, which must therefore hold interleaved x and y
		// values.
		int len = xPointCoords.size();
		double ppX = xPointCoords.get(len - 2);
		double ppY = xPointCoords.get(len - 1);

		double newpX = xret[0];
		double newpY = xret[1];

		// If the segment starts in a corner zone, the last kept point lies on one edge meeting at
		// that corner, and the first new point lies on the other, the corner is prepended. Example
		// with box 0..10 and start ZONE_LB: last kept (0, 4) is on leftLine and new (3, 0) is on
		// bottomLine, so the result becomes 0, 0, 3, 0. Only the first returned pair is tested.
		if (ZONE_LB == start.zone) {
			if ((onEdge(ppX, ppY, leftLine) && onEdge(newpX, newpY, bottomLine))
					|| (onEdge(newpX, newpY, leftLine) && onEdge(ppX, ppY, bottomLine))) {
				xret = combineDoubleArray(new double[] { left, bottom }, xret);
			}
		}
		else if (ZONE_RB == start.zone) {
			if ((onEdge(ppX, ppY, bottomLine) && onEdge(newpX, newpY, rightLine))
					|| (onEdge(newpX, newpY, bottomLine) && onEdge(ppX, ppY, rightLine))) {
				xret = combineDoubleArray(new double[] { right, bottom }, xret);
			}
		}
		else if (ZONE_RT == start.zone) {
			if ((onEdge(ppX, ppY, rightLine) && onEdge(newpX, newpY, topLine))
					|| (onEdge(newpX, newpY, rightLine) && onEdge(ppX, ppY, topLine))) {
				xret = combineDoubleArray(new double[] { right, top }, xret);
			}
		}
		else if (ZONE_LT == start.zone) {
			if ((onEdge(ppX, ppY, topLine) && onEdge(newpX, newpY, leftLine))
					|| (onEdge(newpX, newpY, topLine) && onEdge(ppX, ppY, leftLine))) {
				xret = combineDoubleArray(new double[] { left, top }, xret);
			}
		}

		return xret;
	}

	/**
	 * 根据起始点和终点象限的位置，确定返回的交点坐标
	 * 
	 * @param start 起始象限
	 * @param end 终止象限
	 * @param first 起始点
	 * @param second 终止点
	 * @return 交点坐标
	 */
	private double[] calculate(int start, int end, Node first, Node second) {
		// The outer switch picks the start zone and the inner switch the end zone. Equal zones
		// give null. Some pairs return fixed corners: L to LB gives (left, bottom), and LB to RB
		// gives both bottom corners. Other pairs try edge crossings and fall back to corners on
		// the way round when the segment misses the box. Every pair that touches ZONE_IN clears
		// include.
		switch (start) {
			case ZONE_L:
				switch (end) {
					case ZONE_L:
						return null;
					case ZONE_LB:
						return new double[] { left, bottom };
					case ZONE_B: {
						// When the segment misses leftLine, the bottom-left corner stands in for
						// the crossing.
						double[] crossPoints = getCrossPoint(first, second, leftLine, bottomLine, null);
						return crossPoints != null ? crossPoints : new double[] { left, bottom };
					}
					case ZONE_RB: {
						// line2 is the bottom edge, so when both bottom and right are hit, the
						// bottom crossing is returned and the right edge is never tried.
						double[] crossPoints = getCrossPoint(first, second, leftLine, bottomLine, rightLine);
						return crossPoints != null ? crossPoints : new double[] { left, bottom, right, bottom };
					}
					case ZONE_R: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, rightLine, null);
						return crossPoints;
					}
					case ZONE_RT: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, topLine, rightLine);
						return crossPoints != null ? crossPoints : new double[] { left, top, right, top };
					}
					case ZONE_T: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, topLine, null);
						return crossPoints != null ? crossPoints : new double[] { left, top };
					}
					case ZONE_LT:
						return new double[] { left, top };
					case ZONE_IN: {
						// Entering from the left must hit leftLine, and a miss throws. The inside
						// end point is kept after the crossing.
						include = false;
						double[] crossPoints = getCrossPoint(first, second, leftLine, null, null);
						if (crossPoints == null) {
							throw new RuntimeException("错误");
						}
						return new double[] { crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_LB:
				switch (end) {
					case ZONE_L:
						return new double[] { left, bottom };
					case ZONE_LB:
						return null;
					case ZONE_B:
						return new double[] { left, bottom };
					case ZONE_RB:
						return new double[] { left, bottom, right, bottom };
					case ZONE_R: {
						// From the left-bottom zone the entry may be on the left or on the bottom
						// edge, so a second attempt starts from bottomLine when leftLine is
						// missed.
						double[] crossPoints = getCrossPoint(first, second, leftLine, rightLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, rightLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { left, bottom, right, bottom };
					}
					case ZONE_RT: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, topLine, rightLine);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, rightLine, topLine);
						}
						if (crossPoints != null) {
							return crossPoints;
						}
						else {
							// Both edge pairs were missed. A horizontal segment at the bottom
							// edge's height, spanning the two end x values, locates where the path
							// crosses y = bottom. Right of the box, the corners run through
							// right-bottom to right-top; left of it, they run through left-top.
							// Hitting this temporary line also clears include.
							double[] tmpLine = { first.x, bottom, second.x, bottom };
							crossPoints = getCrossPoint(first, second, tmpLine, null, null);
							if (crossPoints[0] > right) {
								return new double[] { left, bottom, right, bottom, right, top };
							}

							if (crossPoints[0] < left) {
								return new double[] { left, bottom, left, top, right, top };
							}

							// A crossing x within left..right is not handled here and raises an
							// error.
							throw new RuntimeException("错误");
						}
					}
					case ZONE_T: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, topLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, topLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { left, bottom, left, top };
					}
					case ZONE_LT:
						return new double[] { left, bottom, left, top };
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, leftLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, null, null);
						}
						if (crossPoints == null) {
							throw new RuntimeException("error");
						}
						// The left-bottom corner is emitted before the entry crossing and the
						// inside end point.
						return new double[] { left, bottom, crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_B:
				switch (end) {
					case ZONE_L: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, leftLine, null);
						return crossPoints != null ? crossPoints : new double[] { left, bottom };
					}
					case ZONE_LB:
						return new double[] { left, bottom };
					case ZONE_B:
						return null;
					case ZONE_RB:
						return new double[] { right, bottom };
					case ZONE_R: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, rightLine, null);
						return crossPoints != null ? crossPoints : new double[] { right, bottom };
					}
					case ZONE_RT: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, rightLine, topLine);
						return crossPoints != null ? crossPoints : new double[] { right, bottom, right, top };
					}
					case ZONE_T: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, topLine, null);
						// Bottom to top has no corner fallback, so this returns whatever
						// getCrossPoint gives, which may be null or up to two pairs.
						return crossPoints;
					}
					case ZONE_LT: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, leftLine, topLine);
						return crossPoints != null ? crossPoints : new double[] { left, bottom, left, top };
					}
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, bottomLine, null, null);
						if (crossPoints == null) {
							throw new RuntimeException("错误");
						}
						return new double[] { crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_RB:
				switch (end) {
					case ZONE_L: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, leftLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, leftLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { right, bottom, left, bottom };
					}
					case ZONE_LB:
						return new double[] { right, bottom, left, bottom };
					case ZONE_B:
						return new double[] { right, bottom };
					case ZONE_RB:
						return null;
					case ZONE_R:
						return new double[] { right, bottom };
					case ZONE_RT:
						return new double[] { right, bottom, right, top };
					case ZONE_T: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, topLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, topLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { right, bottom, right, top };
					}
					case ZONE_LT: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, topLine, leftLine);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, topLine, leftLine);
						}
						if (crossPoints != null) {
							return crossPoints;
						}
						else {
							double[] tmpLine = { first.x, bottom, second.x, bottom };
							crossPoints = getCrossPoint(first, second, tmpLine, null, null);
							if (crossPoints[0] > right) {
								return new double[] { right, bottom, right, top, left, top };
							}
							if (crossPoints[0] < left) {
								return new double[] { right, bottom, left, bottom, left, top };
							}
							throw new RuntimeException("错误");
						}
					}
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, bottomLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, rightLine, null, null);
						}
						if (crossPoints == null) {
							throw new RuntimeException("error");
						}
						return new double[] { right, bottom, crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_R:
				switch (end) {
					case ZONE_L: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, leftLine, null);
						return crossPoints;
					}
					case ZONE_LB: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, leftLine, bottomLine);
						return crossPoints != null ? crossPoints : new double[] { right, bottom, left, bottom };
					}
					case ZONE_B: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, bottomLine, null);
						return crossPoints != null ? crossPoints : new double[] { right, bottom };
					}
					case ZONE_RB:
						return new double[] { right, bottom };
					case ZONE_R:
						return null;
					case ZONE_RT:
						return new double[] { right, top };
					case ZONE_T: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, topLine, null);
						return crossPoints != null ? crossPoints : new double[] { right, top };
					}
					case ZONE_LT: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, topLine, leftLine);
						return crossPoints != null ? crossPoints : new double[] { right, top, left, top };
					}
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, rightLine, null, null);
						if (crossPoints == null) {
							throw new RuntimeException("错误");
						}
						return new double[] { crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_RT:
				switch (end) {
					case ZONE_L: {
						double[] crossPoints = getCrossPoint(first, second, topLine, leftLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, rightLine, leftLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { right, top, left, top };
					}
					case ZONE_LB: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, bottomLine, leftLine);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, topLine, leftLine, bottomLine);
						}
						if (crossPoints != null) {
							return crossPoints;
						}
						else {
							double[] tmpLine = { first.x, bottom, second.x, bottom };
							crossPoints = getCrossPoint(first, second, tmpLine, null, null);
							if (crossPoints[0] > right) {
								return new double[] { right, top, right, bottom, left, bottom };
							}

							if (crossPoints[0] < left) {
								return new double[] { right, top, left, top, left, bottom };
							}

							throw new RuntimeException("错误");
						}
					}
					case ZONE_B: {
						double[] crossPoints = getCrossPoint(first, second, topLine, bottomLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, rightLine, bottomLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { right, top, right, bottom };
					}
					case ZONE_RB:
						return new double[] { right, top, right, bottom };
					case ZONE_R:
						return new double[] { right, top };
					case ZONE_RT:
						return null;
					case ZONE_T:
						return new double[] { right, top };
					case ZONE_LT:
						return new double[] { right, top, left, top };
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, topLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, rightLine, null, null);
						}
						if (crossPoints == null) {
							throw new RuntimeException("error");
						}
						return new double[] { right, top, crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_T:
				switch (end) {
					case ZONE_L: {
						double[] crossPoints = getCrossPoint(first, second, topLine, leftLine, null);
						return crossPoints != null ? crossPoints : new double[] { left, top };
					}
					case ZONE_LB: {
						double[] crossPoints = getCrossPoint(first, second, topLine, leftLine, bottomLine);
						return crossPoints != null ? crossPoints : new double[] { left, top, left, bottom };
					}
					case ZONE_B: {
						double[] crossPoints = getCrossPoint(first, second, topLine, bottomLine, null);
						return crossPoints;
					}
					case ZONE_RB: {
						double[] crossPoints = getCrossPoint(first, second, topLine, rightLine, bottomLine);
						return crossPoints != null ? crossPoints : new double[] { right, top, right, bottom };
					}
					case ZONE_R: {
						double[] crossPoints = getCrossPoint(first, second, topLine, rightLine, null);
						return crossPoints != null ? crossPoints : new double[] { right, top };
					}
					case ZONE_RT:
						return new double[] { right, top };
					case ZONE_T:
						return null;
					case ZONE_LT:
						return new double[] { left, top };
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, topLine, null, null);
						if (crossPoints == null) {
							throw new RuntimeException("错误");
						}
						return new double[] { crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			case ZONE_LT:
				switch (end) {
					case ZONE_L:
						return new double[] { left, top };
					case ZONE_LB:
						return new double[] { left, top, left, bottom };
					case ZONE_B: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, bottomLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, topLine, bottomLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { left, top, left, bottom };
					}
					case ZONE_RB: {
						double[] crossPoints = getCrossPoint(first, second, topLine, rightLine, bottomLine);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, leftLine, rightLine, bottomLine);
						}
						if (crossPoints != null) {
							return crossPoints;
						}
						else {
							double[] tmpLine = { first.x, bottom, second.x, bottom };
							crossPoints = getCrossPoint(first, second, tmpLine, null, null);
							if (crossPoints[0] > right) {
								return new double[] { left, top, right, top, right, bottom };
							}

							if (crossPoints[0] < left) {
								return new double[] { left, top, left, bottom, right, bottom };
							}

							throw new RuntimeException("错误");
						}
					}
					case ZONE_R: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, rightLine, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, topLine, rightLine, null);
						}
						return crossPoints != null ? crossPoints : new double[] { left, top, right, top };
					}
					case ZONE_RT:
						return new double[] { left, top, right, top };
					case ZONE_T:
						return new double[] { left, top };
					case ZONE_LT:
						return null;
					case ZONE_IN: {
						include = false;
						double[] crossPoints = getCrossPoint(first, second, topLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, leftLine, null, null);
						}
						if (crossPoints == null) {
							throw new RuntimeException("error");
						}
						return new double[] { left, top, crossPoints[0], crossPoints[1], second.x, second.y };
					}
				}
				break;
			// Any segment that starts inside clears include, even one that stays inside.
			case ZONE_IN: {
				include = false;
				switch (end) {
					case ZONE_L: {
						// Leaving the box returns only the exit crossing. The inside start was
						// already emitted, either as the first point or as the end of an earlier
						// segment.
						double[] crossPoints = getCrossPoint(first, second, leftLine, null, null);
						return crossPoints;
					}
					case ZONE_LB: {
						double[] crossPoints = getCrossPoint(first, second, leftLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, bottomLine, null, null);
						}
						return crossPoints;
					}
					case ZONE_B: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, null, null);
						return crossPoints;
					}
					case ZONE_RB: {
						double[] crossPoints = getCrossPoint(first, second, bottomLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, rightLine, null, null);
						}
						return crossPoints;
					}
					case ZONE_R: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, null, null);
						return crossPoints;
					}
					case ZONE_RT: {
						double[] crossPoints = getCrossPoint(first, second, rightLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, topLine, null, null);
						}
						return crossPoints;
					}
					case ZONE_T: {
						double[] crossPoints = getCrossPoint(first, second, topLine, null, null);
						return crossPoints;
					}
					case ZONE_LT: {
						double[] crossPoints = getCrossPoint(first, second, topLine, null, null);
						if (crossPoints == null) {
							crossPoints = getCrossPoint(first, second, leftLine, null, null);
						}
						return crossPoints;
					}
					case ZONE_IN:
						// Inside to inside keeps only the end point.
						return new double[] { second.x, second.y };
				}
				break;
			}
		}

		// Each inner switch covers all nine zones, so this is reached only for a start or end zone
		// outside 1 to 9, such as NONE.
		throw new RuntimeException("错误");
	}

	/**
	 * 计算线段与最多三条边界线的交点，最多返回两个交点
	 * 
	 * @param first 起始点
	 * @param second 终点
	 * @param line1 直线
	 * @param line2 直线
	 * @param line3 直线
	 * @return 与line1无交点时返回null
	 */
	private double[] getCrossPoint(Node first, Node second, double[] line1, double[] line2, double[] line3) {
		// Returns null when line1 is missed. Otherwise it returns one x, y pair, or two pairs when
		// a later line gives a different point. line3 is tried only when line2 is missed, so the
		// order of the lines decides which crossings appear. Any line1 hit clears include.
		double[] crossPoints = new double[4];
		double[] crossPoint = SimpleGISTool.LINEINTERSECTS(first.x, first.y, second.x, second.y, line1[0], line1[1],
				line1[2], line1[3]);
		if (crossPoint == null) {
			return null;
		}
		include = false;
		crossPoints[0] = crossPoint[0];
		crossPoints[1] = crossPoint[1];

		if (line2 == null) {
			return new double[] { crossPoints[0], crossPoints[1] };
		}
		crossPoint = SimpleGISTool.LINEINTERSECTS(first.x, first.y, second.x, second.y, line2[0], line2[1], line2[2],
				line2[3]);
		if (crossPoint != null) {
			// An exactly equal second hit is dropped so the same pair is not returned twice.
			if (crossPoints[0] == crossPoint[0] && crossPoints[1] == crossPoint[1]) {
				return new double[] { crossPoints[0], crossPoints[1] };
			}
			crossPoints[2] = crossPoint[0];
			crossPoints[3] = crossPoint[1];
			return crossPoints;
		}

		if (line3 == null) {
			return new double[] { crossPoints[0], crossPoints[1] };
		}

		crossPoint = SimpleGISTool.LINEINTERSECTS(first.x, first.y, second.x, second.y, line3[0], line3[1], line3[2],
				line3[3]);
		if (crossPoint != null) {
			if (crossPoints[0] == crossPoint[0] && crossPoints[1] == crossPoint[1]) {
				return new double[] { crossPoints[0], crossPoints[1] };
			}
			crossPoints[2] = crossPoint[0];
			crossPoints[3] = crossPoint[1];
			return crossPoints;
		}

		return new double[] { crossPoints[0], crossPoints[1] };
	}

	/**
	 * Wraps the builder's coordinates as a single ring. Returns true only when both the top-left
	 * and bottom-right corners of the unbuffered extent lie inside it according to
	 * SimpleGISTool.pointInPolygon.
	 */
	public Boolean isFull(DoubleBuilder doubleBuilder) {
		double[][] poly = new double[1][];
		poly[0] = doubleBuilder.toArray();

		double leftX = extent.getLeft();
		double topY = extent.getTop();
		double rightX = extent.getRight();
		double bottomY = extent.getBottom();

		if (SimpleGISTool.pointInPolygon(leftX, topY, poly)
				&& SimpleGISTool.pointInPolygon(rightX, bottomY, poly)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 计算线段与指定边界线的交点
	 * 
	 * @param line 1left,3bottom,5right,7top
	 */
	private double[] getCrossPoint(double[] firstPoint, double[] secondPoint, int line) {
		// Only the four plain-side zone codes select an edge; any other code throws.
		double[] result;
		switch (line) {
			case ZONE_L:
				result = SimpleGISTool.LINEINTERSECTS(firstPoint[0], firstPoint[1], secondPoint[0], secondPoint[1],
						leftLine[0], leftLine[1], leftLine[2], leftLine[3]);
				return result;
			case ZONE_B:
				result = SimpleGISTool.LINEINTERSECTS(firstPoint[0], firstPoint[1], secondPoint[0], secondPoint[1],
						bottomLine[0], bottomLine[1], bottomLine[2], bottomLine[3]);
				return result;
			case ZONE_R:
				result = SimpleGISTool.LINEINTERSECTS(firstPoint[0], firstPoint[1], secondPoint[0], secondPoint[1],
						rightLine[0], rightLine[1], rightLine[2], rightLine[3]);
				return result;
			case ZONE_T:
				result = SimpleGISTool.LINEINTERSECTS(firstPoint[0], firstPoint[1], secondPoint[0], secondPoint[1],
						topLine[0], topLine[1], topLine[2], topLine[3]);
				return result;
			default:
				throw new RuntimeException("参数错误");
		}
	}

	/**
	 * Tests the candidate edges in the given order and stops after two hits. Unlike the Node-based
	 * overload, equal hits are not merged.
	 */
	private List<double[]> getCrossPoints(double[] firstPoint, double[] secondPoint, int[] mayCross) {
		List<double[]> list = new ArrayList<>();
		for (int cross : mayCross) {
			double[] crossPoint = getCrossPoint(firstPoint, secondPoint, cross);
			if (crossPoint != null) {
				list.add(crossPoint);
			}
			if (list.size() == 2) {
				break;
			}
		}
		return list;
	}

	/**
	 * Returns up to two edge crossings for a segment, choosing candidate edges from the zones of
	 * its end points. Pairs that share an outer side, and inside to inside, give an empty list.
	 * This method leaves the path nodes and include untouched.
	 */
	public List<double[]> getCrossPoints(double[] firstPoint, double[] secondPoint) {
		List<double[]> result = new ArrayList<>();
		// 判断瓦片和线关系，按起点和终点象限确定可能相交的边界（1左 3下 5右 7上）
		int quadrant = zoneOf(firstPoint[0], firstPoint[1], this);
		// Zones come from the same strict comparisons as in push, so points on the buffered edges
		// count as inside.
		int secondQuadrant = zoneOf(secondPoint[0], secondPoint[1], this);
		switch (quadrant) {
			case ZONE_LT:
				switch (secondQuadrant) {
					case ZONE_L:
					case ZONE_LB:
					case ZONE_RT:
					case ZONE_T:
					case ZONE_LT:
						return result;
					case ZONE_B:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_L, ZONE_B });
					case ZONE_RB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_L, ZONE_B, ZONE_R });
					case ZONE_R:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_L, ZONE_R });
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_L });
				}
			case ZONE_T:
				switch (secondQuadrant) {
					case ZONE_L:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_L });
					case ZONE_LB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_L, ZONE_B });
					case ZONE_B:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_B });
					case ZONE_RB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_R, ZONE_B });
					case ZONE_R:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_R });
					case ZONE_RT:
					case ZONE_T:
					case ZONE_LT:
						return result;
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T });
				}
			case ZONE_RT:
				switch (secondQuadrant) {
					case ZONE_L:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_R, ZONE_L });
					case ZONE_LB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_R, ZONE_L, ZONE_B });
					case ZONE_B:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_R, ZONE_B });
					case ZONE_RB:
					case ZONE_R:
					case ZONE_RT:
					case ZONE_T:
					case ZONE_LT:
						return result;
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_T, ZONE_R });
				}
			case ZONE_L:
				switch (secondQuadrant) {
					case ZONE_L:
					case ZONE_LB:
					case ZONE_LT:
						return result;
					case ZONE_B:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B });
					case ZONE_RB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B, ZONE_R });
					case ZONE_R:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_R });
					case ZONE_RT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_R, ZONE_T });
					case ZONE_T:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_T });
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L });
				}
			case ZONE_IN:
				switch (secondQuadrant) {
					case ZONE_L:
					case ZONE_B:
					case ZONE_R:
					case ZONE_T:
						// For a plain side zone the zone code equals its edge code, so it is
						// passed through as the only candidate.
						return getCrossPoints(firstPoint, secondPoint, new int[] { secondQuadrant });
					case ZONE_LB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B });
					case ZONE_RB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R });
					case ZONE_RT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R, ZONE_T });
					case ZONE_LT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_T });
					case ZONE_IN:
						return result;
				}
			case ZONE_R:
				switch (secondQuadrant) {
					case ZONE_L:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R, ZONE_L });
					case ZONE_LB:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R, ZONE_L, ZONE_B });
					case ZONE_B:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R, ZONE_B });
					case ZONE_RB:
					case ZONE_R:
					case ZONE_RT:
						return result;
					case ZONE_T:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R, ZONE_T });
					case ZONE_LT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R, ZONE_L, ZONE_T });
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_R });
				}
			case ZONE_LB:
				switch (secondQuadrant) {
					case ZONE_L:
					case ZONE_LB:
					case ZONE_B:
					case ZONE_RB:
					case ZONE_LT:
						return result;
					case ZONE_R:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B, ZONE_R });
					case ZONE_RT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B, ZONE_R, ZONE_T });
					case ZONE_T:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B, ZONE_T });
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_L, ZONE_B });
				}
			case ZONE_B:
				switch (secondQuadrant) {
					case ZONE_L:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_L });
					case ZONE_LB:
					case ZONE_B:
					case ZONE_RB:
						return result;
					case ZONE_R:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R });
					case ZONE_RT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R, ZONE_T });
					case ZONE_T:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_T });
					case ZONE_LT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_L, ZONE_T });
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B });
				}
			case ZONE_RB:
				switch (secondQuadrant) {
					case ZONE_L:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R, ZONE_L });
					case ZONE_LB:
					case ZONE_B:
					case ZONE_RB:
					case ZONE_R:
					case ZONE_RT:
						return result;
					case ZONE_T:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R, ZONE_T });
					case ZONE_LT:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R, ZONE_L, ZONE_T });
					case ZONE_IN:
						return getCrossPoints(firstPoint, secondPoint, new int[] { ZONE_B, ZONE_R });
				}
		}
		// Each inner switch returns for all nine zones, so this is reached only for a first-point
		// zone outside 1 to 9.
		throw new RuntimeException("瓦片和线关系计算错误");
	}

	/**
	 * Absolute tolerance of 1e-9, independent of coordinate size; onEdge uses it for the
	 * coordinate that must lie on the edge line.
	 */
	public static boolean doubleEqual(double a, double b) {
		return Math.abs(a - b) < 1e-9;
	}

	/**
	 * Concatenates left, then right. A null or empty side makes it return the other array itself
	 * rather than a copy, and two nulls give null. Example: {1, 2} and {3, 4} give {1, 2, 3, 4}.
	 */
	public static double[] combineDoubleArray(double[] left, double[] right) {
		if (null == left || 0 == left.length) {
			return right;
		}
		if (null == right || 0 == right.length) {
			return left;
		}

		double[] returnPoint = new double[left.length + right.length];
		System.arraycopy(left, 0, returnPoint, 0, left.length);
		System.arraycopy(right, 0, returnPoint, left.length, right.length);
		return returnPoint;
	}

}
