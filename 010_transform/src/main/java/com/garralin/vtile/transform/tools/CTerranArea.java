/*
 * Computes the surface area of a Polygon or MultiPolygon whose coordinates are in degrees, with y
 * fed to the sine and cosine series and x to a per-edge scale factor. Each ring is summed edge by
 * edge in CalcEllipseAreaInSystem2000 as a signed series weighted by ParamA to ParamE, carried in
 * BigDecimal. CalculatePolygon takes the exterior ring's absolute sum minus its holes' absolute
 * sums, and CalculateMultiPolygon adds its parts.
 */
package com.garralin.vtile.transform.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

/**
 * 椭球面积 计算类 使用BigDecimal进行计算,提高精度
 */
public class CTerranArea {
	private static final BigDecimal bRadius = BigDecimal.valueOf(6.35675231414036E06);
	private static final BigDecimal ParaE1 = BigDecimal.valueOf(0.0066943800229);
	/**
	 * ParaE2 to ParaE4 are the second to fourth powers of ParaE1, used only by the series
	 * coefficients below.
	 */
	private static final BigDecimal ParaE2 = ParaE1.multiply(ParaE1);
	private static final BigDecimal ParaE3 = ParaE2.multiply(ParaE1);
	private static final BigDecimal ParaE4 = ParaE3.multiply(ParaE1);

	// 定义所用到的常数
	private static final BigDecimal BIGDEC_0p01953125 = BigDecimal.valueOf(0.01953125);
	private static final BigDecimal BIGDEC_0p0375 = BigDecimal.valueOf(0.0375);
	private static final BigDecimal BIGDEC_0p0625 = BigDecimal.valueOf(0.0625);
	private static final BigDecimal BIGDEC_0p078125 = BigDecimal.valueOf(0.078125);
	private static final BigDecimal BIGDEC_0p1875 = BigDecimal.valueOf(0.1875);
	private static final BigDecimal BIGDEC_0p2734375 = BigDecimal.valueOf(0.2734375);
	private static final BigDecimal BIGDEC_0p3125 = BigDecimal.valueOf(0.3125);
	private static final BigDecimal BIGDEC_0p375 = BigDecimal.valueOf(0.375);
	private static final BigDecimal BIGDEC_0p5 = BigDecimal.valueOf(0.5);
	private static final BigDecimal BIGDEC_0 = BigDecimal.valueOf(0);
	private static final BigDecimal BIGDEC_1 = BigDecimal.valueOf(1);
	private static final BigDecimal BIGDEC_2 = BigDecimal.valueOf(2);
	private static final BigDecimal BIGDEC_3 = BigDecimal.valueOf(3);
	private static final BigDecimal BIGDEC_5 = BigDecimal.valueOf(5);
	private static final BigDecimal BIGDEC_6 = BigDecimal.valueOf(6);
	private static final BigDecimal BIGDEC_7 = BigDecimal.valueOf(7);
	private static final BigDecimal BIGDEC_9 = BigDecimal.valueOf(9);
	private static final BigDecimal BIGDEC_112 = BigDecimal.valueOf(112);
	private static final BigDecimal BIGDEC_420 = BigDecimal.valueOf(420);
	private static final BigDecimal BIGDEC_2304 = BigDecimal.valueOf(2304);
	private static final BigDecimal BIGDEC_3600 = BigDecimal.valueOf(3600);
	private static final BigDecimal RHO = BigDecimal.valueOf(206264.80624710);

	/**
	 * SCALE16 is the number of decimal places kept by every division; SCALE6 rounds the
	 * degree-to-second conversion.
	 */
	private static final int SCALE16 = 16;
	private static final int SCALE6 = 6;

	/**
	 * ParamA = 1 + 0.5e + 0.375e^2 + 0.3125e^3 + 0.2734375e^4 with e = ParaE1; ParamB to ParamE
	 * start at e, e^2, e^3 and e^4 in turn, so each later term is smaller.
	 */
	private static final BigDecimal ParamA = BIGDEC_1.add(BIGDEC_0p5.multiply(ParaE1)).add(BIGDEC_0p375.multiply(ParaE2))
			.add(BIGDEC_0p3125.multiply(ParaE3)).add(BIGDEC_0p2734375.multiply(ParaE4));
	/**
	 * 1/6 and 420/2304 have no exact decimal form, so they are rounded HALF_UP to 16 places before
	 * use.
	 */
	private static final BigDecimal ParamB = BIGDEC_1.divide(BIGDEC_6, SCALE16, RoundingMode.HALF_UP).multiply(ParaE1)
			.add(BIGDEC_0p1875.multiply(ParaE2)).add(BIGDEC_0p1875.multiply(ParaE3))
			.add(BIGDEC_420.divide(BIGDEC_2304, SCALE16, RoundingMode.HALF_UP).multiply(ParaE4));
	private static final BigDecimal ParamC = BIGDEC_0p0375.multiply(ParaE2).add(BIGDEC_0p0625.multiply(ParaE3))
			.add(BIGDEC_0p078125.multiply(ParaE4));
	private static final BigDecimal ParamD = BIGDEC_1.divide(BIGDEC_112, SCALE16, RoundingMode.HALF_UP)
			.multiply(ParaE3).add(BIGDEC_0p01953125.multiply(ParaE4));
	private static final BigDecimal ParamE = BIGDEC_5.divide(BIGDEC_2304, SCALE16, RoundingMode.HALF_UP)
			.multiply(ParaE4);
			
	/**
	 * 计算几何对象在实际地表中的面积
	 * 
	 * @param geom
	 *            输入面几何对象
	 * @return 输入面几何对象相应在地表中实际的面积，平方米
	 */
	public static double CalculateTerranArea(Geometry geom) {
		// Dispatch is by JTS type name; points, lines, collections and any other type give 0.
		String type = geom.getGeometryType();
		if ("Polygon".equals(type)) {
			return CalculatePolygon(geom);
		} else if ("MultiPolygon".equals(type)) {
			return CalculateMultiPolygon(geom);
		}
		return 0;
	}

	/**
	 * 计算Polygon(可能有内洞)的面积
	 * 
	 * @param geom
	 * @return 外环-内环
	 */
	private static double CalculatePolygon(Geometry geom) {
		Polygon geomPoly = (Polygon) geom;

		double area;

		// The exterior ring's signed sum is made positive, so ring orientation does not change the
		// result.
		area = CalcEllipseAreaInSystem2000(geomPoly.getExteriorRing()).abs().doubleValue();

		// 处理内环
		double holesArea = 0;
		int nCount = geomPoly.getNumInteriorRing();
		for (int i = 0; i < nCount; i++) {
			holesArea += CalcEllipseAreaInSystem2000(geomPoly.getInteriorRingN(i)).abs().doubleValue();
		}
		// Holes are subtracted from the exterior, and the final abs keeps the result non-negative
		// even if the holes add up to more.
		return Math.abs(area - holesArea);
	}

	private static double CalculateMultiPolygon(Geometry geom) {
		MultiPolygon geomMultiPoly = (MultiPolygon) geom;
		int numGeoms = geomMultiPoly.getNumGeometries();

		double area = 0.0;
		// Each part is measured on its own and the results are added.
		for (int i = 0; i < numGeoms; i++) {
			Geometry g = geomMultiPoly.getGeometryN(i);
			area += CalculatePolygon(g);
		}

		return area;
	}

	/**
	 * CalcEllipseAreaInSystem2000是椭球面计算多边形面积的核心方法
	 * 
	 * @param geom
	 * @return 带符号的面积
	 */
	private static BigDecimal CalcEllipseAreaInSystem2000(Geometry geom) {
		// 中间过程统一使用BigDecimal进行计算
		BigDecimal ItemValue[] = new BigDecimal[5];
		BigDecimal AreaVal;
		BigDecimal RadDiffVal;

		BigDecimal B;
		BigDecimal L;
		BigDecimal B1;
		BigDecimal L1;
		BigDecimal bDifference;
		BigDecimal lDifference;
		BigDecimal bSum;

		BigDecimal areaSum = BIGDEC_0;
		// A JTS ring repeats its first point at the end, so the n - 1 consecutive pairs cover
		// every edge; with fewer than two points the loop does not run and the sum is 0.
		Coordinate[] points = geom.getCoordinates();
		int nCount = points.length;
		for (int i = 0; i < nCount - 1; i++) {
			// 转换为BigDecimal
			B = ComputeXYGeo(BigDecimal.valueOf(points[i].y));
			L = ComputeXYGeo(BigDecimal.valueOf(points[i].x));
			B1 = ComputeXYGeo(BigDecimal.valueOf(points[i + 1].y));
			L1 = ComputeXYGeo(BigDecimal.valueOf(points[i + 1].x));

			B = B.divide(RHO, SCALE16, RoundingMode.HALF_UP);
			L = L.divide(RHO, SCALE16, RoundingMode.HALF_UP);
			B1 = B1.divide(RHO, SCALE16, RoundingMode.HALF_UP);
			L1 = L1.divide(RHO, SCALE16, RoundingMode.HALF_UP);

			// Half the difference and half the sum of B and B1 feed the odd multiples 1, 3, 5, 7
			// and 9 below; lDifference holds half of L1 + L as written.
			bDifference = B1.subtract(B).divide(BIGDEC_2, SCALE16, RoundingMode.HALF_UP);
			bSum = B1.add(B).divide(BIGDEC_2, SCALE16, RoundingMode.HALF_UP);
			lDifference = L1.add(L).divide(BIGDEC_2, SCALE16, RoundingMode.HALF_UP);
			// RadDiffVal = 2 * bRadius^2 * lDifference, the factor that scales this edge's series.
			RadDiffVal = bRadius.multiply(lDifference).multiply(bRadius).multiply(BIGDEC_2);

			// Sines and cosines are computed in double, so each term has double precision however
			// many digits the BigDecimal keeps.
			ItemValue[0] = ParamA.multiply(BigDecimal.valueOf(Math.sin(bDifference.doubleValue())))
					.multiply(BigDecimal.valueOf(Math.cos(bSum.doubleValue())));
			ItemValue[1] = ParamB.multiply(BigDecimal.valueOf(Math.sin((bDifference.multiply(BIGDEC_3)).doubleValue())))
					.multiply(BigDecimal.valueOf(Math.cos((bSum.multiply(BIGDEC_3)).doubleValue())));
			ItemValue[2] = ParamC.multiply(BigDecimal.valueOf(Math.sin((bDifference.multiply(BIGDEC_5)).doubleValue())))
					.multiply(BigDecimal.valueOf(Math.cos((bSum.multiply(BIGDEC_5)).doubleValue())));
			ItemValue[3] = ParamD.multiply(BigDecimal.valueOf(Math.sin((bDifference.multiply(BIGDEC_7)).doubleValue())))
					.multiply(BigDecimal.valueOf(Math.cos((bSum.multiply(BIGDEC_7)).doubleValue())));
			ItemValue[4] = ParamE.multiply(BigDecimal.valueOf(Math.sin((bDifference.multiply(BIGDEC_9)).doubleValue())))
					.multiply(BigDecimal.valueOf(Math.cos((bSum.multiply(BIGDEC_9)).doubleValue())));
			// The terms alternate in sign: A - B + C - D + E.
			AreaVal = RadDiffVal.multiply(
					ItemValue[0].subtract(ItemValue[1]).add(ItemValue[2]).subtract(ItemValue[3]).add(ItemValue[4]));
			// Edges add with their sign, so a ring traced the other way gives the negated sum; the
			// callers apply abs.
			areaSum = areaSum.add(AreaVal);
		}

		return areaSum;
	}

	// 度转换为秒
	private static BigDecimal ComputeXYGeo(BigDecimal degree) {
		// Degrees times 3600, rounded HALF_UP to six places: 116.3912345 gives 419008.444200.
		BigDecimal b = degree.multiply(BIGDEC_3600);
		BigDecimal second = b.setScale(SCALE6, RoundingMode.HALF_UP);
		return second;
	}
}
