/*
 * Adapts one grid tile to the ExtentDataHolder contract by forwarding tile, feature, path and
 * property calls to a single Writer, while keeping per-thread working state in ThreadLocals. That
 * state is the full flag and ring direction, the processed-coordinate cache, the cut-out flag, a
 * lazily built pixel-check byte grid and a lazily built Boxset. Several threads can therefore work
 * on the same tile holder with separate scratch state but one shared Writer. Rings passed to
 * savePoints are re-oriented by the sign of their shoelace sum before being written, and setFull
 * writes a square covering the tile plus a margin.
 */
package com.garralin.vtile.transform.dataholder.screenextent.impl;

import com.garralin.vtile.commons.util.BuilderCreator;
import com.garralin.vtile.commons.util.DoubleBuilder;
import com.garralin.vtile.resources.inmemoryold.IArrayFilter;
import com.garralin.vtile.spatial.Constants;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.geofeature.GeoPart;
import com.garralin.vtile.spatial.grid.extent.GridExtent;
import com.garralin.vtile.transform.dataholder.ExtentDataHolder;
import com.garralin.vtile.transform.dataholder.screenextent.ScreenExtent;
import com.garralin.vtile.transform.tools.Boxset;
import com.garralin.vtile.transform.writer.Writer;

//瓦片对象（瓦片瓦格数据）
public class ConcurrentScreenExtent  implements ScreenExtent  {
    /**
     * Tile level, column and row, copied from the extent at construction.
     */
    protected int l;
    protected int x;
    protected int y;
    protected IArrayFilter arrayFilter;
    /**
     * Null only for the root holder of a tree; isMainHolder relies on that.
     */
    protected ExtentDataHolder parent;
    /**
     * Set from outside through setChildren; this class only stores and returns the array.
     */
    protected ExtentDataHolder[] children;
    protected GridExtent extent;
    protected Writer writer;
    /**
     * Each ThreadLocal starts empty for every thread, so the getters below either supply a default
     * or return null until the same thread has set a value.
     */
    protected ThreadLocal<Boolean> clockwise ;
    protected ThreadLocal<DoubleBuilder> processedData ;
    protected ThreadLocal<Boolean> isFull ;
    protected ThreadLocal<Boolean> cutOutScreen ;
    protected ThreadLocal<byte[][]> pixelCheckBuffer ;
    ThreadLocal<Boxset> boxsetThreadLocal;
    /**
     * Per-thread flag raised by boxsetReset; no method in this class lowers it again.
     */
    ThreadLocal<Boolean> isReset;

    public  ConcurrentScreenExtent(GridExtent extent, Writer writer ,ExtentDataHolder parent){
        this.extent=extent;
        this.l=extent.getLevel();
        this.x=extent.getX();
        this.y=extent.getY();
        this.writer=writer;
        this.parent=parent;
        this.pixelCheckBuffer = null;
        this.boxsetThreadLocal =new ThreadLocal<>();

        this.clockwise =new ThreadLocal<>();
        this.processedData =new ThreadLocal<>();
        this.isFull =new ThreadLocal<>();
        this.cutOutScreen =new ThreadLocal<>();
        this.pixelCheckBuffer=new ThreadLocal<>();
        this.isReset=new ThreadLocal<>();
    }
    @Override
    public Boolean getClockwise() {
        return clockwise.get();
    }
    @Override
    public Boolean isSave(){
        return true;
    }

    @Override
    public void resetProcessedCache() {
        if(processedData!=null){
            this.processedData.remove();
        }
    }

    @Override
    public double getSimplify() {
        return 0;
    }


    @Override
    public void savePoints(DoubleBuilder points, double times, GeoPart.RING_TYPE ringType) {
        // size() counts doubles, so more than two means at least two x,y pairs; shorter inputs and
        // rings without a type are written unchanged.
        if(points.size()>2&&ringType!=null){
           double area= calculateSignedArea(points);
           // A negative sum counts as clockwise. Outside rings are reversed when clockwise and
           // inside rings when not, so outside rings always leave with a non-negative sum. A
           // zero-area ring counts as not clockwise, so an inside one is still reversed.
           boolean isCW=area<0;
           if(isCW){
               if(ringType== GeoPart.RING_TYPE.outside){
                   points=GeoBuffer.reverseCoordinates(points,2);
               }
           }else{
               if(ringType== GeoPart.RING_TYPE.inside){
                   points=GeoBuffer.reverseCoordinates(points,2);
               }
           }
        }
        writer.addCoordinates(points,times);
    }

    /**
     * Returns twice the signed area by the shoelace formula, pairing each vertex i with the one
     * before it (j, wrapping from the last vertex to the first). Example: (0,0),(1,0),(1,1),(0,1)
     * gives terms 0, 0, 0 and (1-0)*(1+1)=2. The sum is 2, which is positive and so not clockwise
     * here. A repeated closing point adds a zero term.
     */
    private double calculateSignedArea(DoubleBuilder doubleBuilder){
        double sum = 0.0;
        int len=doubleBuilder.size()/2;
        for (int i = 0, j = len - 1; i < len; j = i++) {
            double px1 = doubleBuilder.get(i*2);
            double py1 = doubleBuilder.get(i*2+1);
            double px2 = doubleBuilder.get(j*2);
            double py2 = doubleBuilder.get(j*2+1);
            sum += (px2 - px1) * (py1 + py2);
        }
        return sum;
    }
    @Override
    public Boolean getCutOutScreen(){
        // Defaults to true on the first read in each thread and stores that default, so later
        // reads on the thread agree until setCutOutScreen changes it.
        Boolean cutOutScreen=this.cutOutScreen.get();
        if(cutOutScreen==null){
            setCutOutScreen(true);
            return true;
        }
        return cutOutScreen;
    }

    @Override
    public void setFull() {
        DoubleBuilder doubleBuilder= BuilderCreator.createDouble();
        // The square runs from -0.1*base to 1.2*base on both axes, a margin around the tile; with
        // base 4096 that is -409.6 to 4915.2. Five points close the ring by repeating the first.
        int base=extent.getGrid().getBase();
        // Requires full(...) on this thread first: the ThreadLocal otherwise holds null, and
        // unboxing it throws NullPointerException.
        if(getClockwise()){
            doubleBuilder.append(-base*0.1);
            doubleBuilder.append(-base*0.1);

            doubleBuilder.append(base*1.2);
            doubleBuilder.append(-base*0.1);

            doubleBuilder.append(base*1.2);
            doubleBuilder.append(base*1.2);

            doubleBuilder.append(-base*0.1);
            doubleBuilder.append(base*1.2);

            doubleBuilder.append(-base*0.1);
            doubleBuilder.append(-base*0.1);
        }else{
            doubleBuilder.append(-base*0.1);
            doubleBuilder.append(-base*0.1);

            doubleBuilder.append(-base*0.1);
            doubleBuilder.append(base*1.2);

            doubleBuilder.append(base*1.2);
            doubleBuilder.append(base*1.2);

            doubleBuilder.append(base*1.2);
            doubleBuilder.append(-base*0.1);

            doubleBuilder.append(-base*0.1);
            doubleBuilder.append(-base*0.1);
        }
        // The first order sums positive and is written as is; the second sums negative, so
        // savePoints reverses it, as for any outside ring.
        savePoints(doubleBuilder,1, GeoPart.RING_TYPE.outside);
    }
    @Override
    public void savePoint(double x, double y, int times) {
        writer.beginPath();
        writer.addCoordinates(x,y,times);
        writer.endPath();
    }
    @Override
    public Integer getAccuracy() {
        return writer.getAccuracy();
    }
    @Override
    public void begin() {
        writer.beginTile();
    }

    @Override
    public void next() {
        writer.featureNext();
    }

    @Override
    public void end() {
        writer.endTile();
    }

    @Override
    public void beginFeature() {
        writer.beginFeature();
    }
    @Override
    public void endFeature() {
        writer.endFeature();
    }

    @Override
    public void featureMunltiGeometryNextPart() {
        writer.endPath();
    }

    @Override
    public void setPropertys(Constants.GEO_TYPE geoType, String[] propertyFields, Object[] propertyObject) {
        writer.setPropertys(geoType,propertyFields,propertyObject);
    }

    @Override
    public void setPropertysPart(Object part) {
        writer.setPropertysPart(part);
    }

    @Override
    public void setChildren(ExtentDataHolder[] childrenArr) {
        this.children=childrenArr;
    }

    @Override
    public <T> T getData() {
        return writer.<T>getData();
    }
    @Override
    public Boolean isMainHolder(){
        // Only the root holder, built without a parent, counts as main.
        if(parent==null){
            return  true;
        }else{
            return false;
        }
    }
    @Override
    public Writer getWriter() {
        return writer;
    }
    @Override
    public void beginPath() {
        writer.beginPath();
    }

    @Override
    public void endPath() {
        writer.endPath();
    }
    @Override
    public void setGeoType(Constants.GEO_TYPE geoType){
        writer.setGeoType(geoType);
    }

    @Override
    public void setExceed(boolean isExceed) {
        writer.setExceed(isExceed);
    }

    @Override
    public void setCutOutScreen(Boolean cutOutScreen) {
        this.cutOutScreen.set(cutOutScreen);
    }

    @Override
    public byte[][] getPixelCheckBuffer() {
        byte[][] pixelCheckBuffer=this.pixelCheckBuffer.get();
        // Built once per thread with one extra cell on each side of the base tile size, e.g. 256
        // gives a 258 by 258 grid. Later calls on the thread return the same array with whatever
        // was written into it.
        if(pixelCheckBuffer==null) {
            int baseSize = extent.getGrid().getBaseTileSize();
             pixelCheckBuffer= new byte[baseSize+2][baseSize+2];
            this.pixelCheckBuffer.set(pixelCheckBuffer);
        }
        return pixelCheckBuffer;
    }

    @Override
    public ExtentDataHolder getParent() {
        return parent;
    }

    @Override
    public int getL() {
        return l;
    }

    @Override
    public int getLevel() {
        return l;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public GridExtent getExtent() {
        return extent;
    }
    @Override
    public Boxset getBoxset() {
        // Created lazily per thread from this tile's extent and its buffer size.
        Boxset boxset= boxsetThreadLocal.get();
        if(boxset==null){
            boxset = new Boxset(extent, extent.getBufferSize());
            boxsetThreadLocal.set(boxset);
        }
        // Once boxsetReset has run on a thread, the flag stays true. Every later call on that
        // thread then resets the box set before returning it, including the call that first
        // creates it.
        if(isReset()){
            boxset.reset();
        }
        return boxset;
    }
    public boolean isReset(){
        Boolean isReset=this.isReset.get();
        if(isReset==null){
            return false;
        }else{
            return isReset;
        }
    }
    @Override
    public void boxsetReset() {
        isReset.set(true);
    }

    @Override
    public DoubleBuilder getProcessedCache() {
        return processedData.get();
    }

    @Override
    public void setProcessedCache(DoubleBuilder processedData) {
        this.processedData.set(processedData);
    }

    @Override
    public ExtentDataHolder[] getChildren() {
        return children;
    }
    @Override
    public void full(Boolean clockwise) {
        this.isFull.set(true);
        this.clockwise.set(clockwise);
    }

    @Override
    public boolean isFull() {
        Boolean isFull=this.isFull.get();
        if(isFull==null){
            return false;
        }else{
            return isFull;
        }
    }
}
