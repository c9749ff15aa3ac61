/*
 * Clips line label geometry into each saved tile extent and stores the clipped runs as
 * pixel-coordinate paths. dealWithLine measures the line's total length once. For each extent the
 * holder array marks as saved, lines no longer than minCutPixel pixels at that level are skipped.
 * The rest are walked point by point against a Boxset, split wherever they leave the box, and
 * converted to integer pixels. Each run is written between beginPath and endPath.
 */
package com.garralin.vtile.transform.dataholder.shovel.label;

import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.commons.util.DoubleBuilderL;
import com.garralin.vtile.spatial.grid.IGridSystem;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.ExtentDataHolderArray;
import com.garralin.vtile.transform.dataholder.shovel.AbstractShovel;
import com.garralin.vtile.transform.tools.Boxset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractLineLoction extends AbstractShovel {


    private IGridSystem grid;
    private int baseLevel;
    private int minCutPixel;
    private int minCutPoint;
    private int base;
    private double baseUnit;
    protected HashMap<Integer, Double> baseUnitMap = new HashMap<>();
    /**
     * baseLevel and baseUnit use endLevel. baseUnitMap holds resolution×base for every level from
     * beginLevel to endLevel inclusive, so levels 10 to 12 give three entries. It is left empty
     * when endLevel is below beginLevel.
     */
    public AbstractLineLoction(IGridSystem grid,int beginLevel, int endLevel,int minCutPixel,int minCutPoint,int base) {
        this.grid = grid;
        this.baseLevel=endLevel;
        this.minCutPixel = minCutPixel;
        this.minCutPoint = minCutPoint;
        this.base = base;

        this.baseUnit=grid.getResolution(endLevel)*this.base;
        for (int i = 0; i <= (endLevel-beginLevel); i++) {
            baseUnitMap.put(beginLevel+i, grid.getResolution(beginLevel+i)*base);
        }
    }

    /**
     * Shared by subclasses to reject geometry types other than LINESTRING and MULTILINESTRING.
     */
    protected void doError() {
        throw new RuntimeException("线注记处理的类型必须是LINESTRING或者MULTILINESTRING");
    }

    protected void dealWithLine(DoubleBuilder coords, ExtentDataHolderArray gridArray) {
        buildLineLabelNode2(coords,gridArray);
    }

    /**
     * 计算折线的总长度
     */

    private double getLengthByCoords(DoubleBuilder coords) {
        // Coordinates are interleaved x,y. The first pair only seeds temp, and each later pair
        // adds its Euclidean distance from the previous one; (0,0),(3,4),(3,10) gives 5+6=11.
        double[] temp = Boxset.createEmptyDoubleArray();
        double lengthAll=0;
        int length = coords.size();

        for (int i = 0; i < length; i+=2) {
            double x = coords.get(i);
            double y= coords.get(i+1);
            if(Boxset.isEmpty(temp))
            {
                temp[0]=x;
                temp[1]=y;
            }
            else
            {
                double lengthPath = length(temp[0], temp[1], x, y);
                lengthAll+=lengthPath;
                temp[0]=x;
                temp[1]=y;
            }
        }
        return lengthAll;
    }

    private void buildLineLabelNode2(DoubleBuilder coords, ExtentDataHolderArray gridArray) {
        gridArray.boxsetReset();
        double lengthAll = getLengthByCoords(coords);
        for (ExtentDataHolder extentDataHolder : gridArray.getExtentDataHolderArr()) {
            // Only extents that the holder array reports as saved for their level receive output.
            if(gridArray.isSave(extentDataHolder.getL())){
                double resolution = grid.getResolution(extentDataHolder.getL());
                // Gives the minimum length in map units. With a resolution of 2 and minCutPixel
                // 50, a line must be longer than 100; exactly 100 is skipped.
                double minDistanceForSave = resolution * minCutPixel;
                if (lengthAll <= minDistanceForSave) {
                    //不需要
                } else {
                    LineNodeInfo lineNodeInfo = new LineNodeInfo();
                    lineNodeInfo.setCoords(coords);
                    lineNodeInfo.setLength(lengthAll);
                    List<double[]> points = new ArrayList<>();
                    // Using size-1 as the bound drops a trailing unpaired value.
                    for (int i = 0; i < coords.size()-1; i+=2) {
                        double x = coords.get(i);
                        double y= coords.get(i+1);
                        double[] point={x,y};
                        points.add(point);
                    }
                    lineNodeInfo.setNodes(points);
                    DoubleBuilder doubleBuilder = new DoubleBuilderL();
                    // The clip box is built from the extent and its buffer size.
                    Boxset boxset=new Boxset(extentDataHolder.getExtent(),extentDataHolder.getExtent().getBufferSize());
                    List<double[]> nodes = lineNodeInfo.getNodes();
                    double[] lastNode=new double[2];
                    Boolean lastIn=null;
                    for (double[] thisNode : nodes) {
                        boolean thisIn = boxset.in(thisNode[0], thisNode[1]);
                        // A null lastIn marks the first point, which has no previous segment and
                        // is kept only if inside.
                        if(lastIn==null){
                            if(thisIn){
                                doubleBuilder.append(thisNode);
                            }else{
                                //什么也不需要做
                            }
                        }else if(lastIn){
                            if(thisIn){
                                doubleBuilder.append(thisNode);
                            }else{
                                // Inside to outside: the exit crossing ends the current run.
                                List<double[]> crossPoints = boxset.getCrossPoints(lastNode, thisNode);
                                crossPoints.forEach(doubleBuilder::append);
                            }
                        }else{
                            // The previous point was outside, so crossings are added first. For an
                            // outside-to-outside segment these can be both an entry and an exit
                            // point.
                            List<double[]> crossPoints = boxset.getCrossPoints(lastNode, thisNode);
                            crossPoints.forEach(doubleBuilder::append);
                            if(thisIn){
                                doubleBuilder.append(thisNode);
                            }
                        }
                        // Flushing on every outside point turns each stretch inside the box into a
                        // separate path.
                        if(!thisIn){
                            saveDoubleBuilder(gridArray, extentDataHolder, doubleBuilder);
                        }

                        lastIn=thisIn;
                        lastNode=thisNode;
                    }
                    // Flushes a run that is still open when the line ends inside the box.
                    saveDoubleBuilder(gridArray, extentDataHolder, doubleBuilder);
                }
            }
        }
    }

    private void saveDoubleBuilder(ExtentDataHolderArray gridArray, ExtentDataHolder extentDataHolder, DoubleBuilder doubleBuilder) {
        // Empty builders are skipped, so no empty paths are written.
        if(doubleBuilder.size()>0){
            DoubleBuilder doubleBuilder_pixel = new DoubleBuilderL();
            for (int i = 0; i < doubleBuilder.size()-1; i+=2) {
                double[] doubles = {doubleBuilder.get(i),doubleBuilder.get(i+1)};
                dealWithXY(extentDataHolder.getExtent(),doubles);
                doubleBuilder_pixel.append(doubles);
            }
            gridArray.beginPath();
            extentDataHolder.savePoints(doubleBuilder_pixel,1.0,null);
            gridArray.endPath();

            // Resetting lets the same builder collect the next run.
            doubleBuilder.reset();
        }
    }

    protected void dealWithXY(GridExtent extent, double[] points) {
        double x=points[0];
        double y=points[1];
        // Map coordinates become rounded pixel offsets from the extent's top-left corner, with y
        // flipped. With left 100, top 500 and resolution 2, the point (110,480) becomes (5,10).
        double _x = Math.round((x - extent.getLeft()) / extent.getResolution());
        double _y = Math.round((extent.getTop() - y) / extent.getResolution());
        points[0]=_x;
        points[1]=_y;
    }


    /**
     * Collects every point as {x,y} in order. When it reaches the final pair it appends the point
     * and stops before measuring that segment, so lengthAll covers every segment except the last.
     * markLength counts down from baseUnit by each segment length and restarts once a segment
     * reaches it, but it is not stored in the result.
     */
    private LineNodeInfo buildLinePathNodesInfo(DoubleBuilder coords,double baseUnit) {

        LineNodeInfo lineNodeInfo = new LineNodeInfo();
        double lengthAll = 0.0;
        double[] tempPoint = Boxset.createEmptyDoubleArray();
        List<double[]> pointList = new ArrayList<>();
        double markLength=baseUnit;
        for (int i = 0; i < coords.size()-1; i+=2) {
            double x = coords.get(i);
            double y= coords.get(i+1);
            if(Boxset.isEmpty(tempPoint))
            {
                tempPoint[0]=x;
                tempPoint[1]=y;
                pointList.add(new double[]{x,y});
            }
            else
            {
                if(i==coords.size()-2){
                    pointList.add(new double[]{x,y});
                    break;
                }
                double tempLength = length(tempPoint[0], tempPoint[1], x, y);
                lengthAll+=tempLength;
                pointList.add(new double[]{x,y});

                if(tempLength >=markLength) {
                    markLength= baseUnit;
                }else{
                    markLength=markLength-tempLength;
                }
                tempPoint[0]=x;
                tempPoint[1]=y;
            }
        }
        lineNodeInfo.setCoords(coords);
        lineNodeInfo.setLength(lengthAll);
        lineNodeInfo.setNodes(pointList);
        return lineNodeInfo;
    }

    /**
     * StrictMath.sqrt gives bit-identical results on every platform.
     */
    public static double length(double x0, double y0,double x1, double y1){
        double dx=x1-x0;
        double dy=y1-y0;
        return StrictMath.sqrt(dx*dx+dy*dy);
    }


}
