/*
 * Contract for a growable sequence of doubles: append single values, whole arrays or slices, read
 * or overwrite by index, copy out with toArray, then reset or destroy.
 */
package com.garralin.vtile.commons.util;

public interface DoubleBuilder {
   public Boolean isDirect();

   public int size();

   public void trimToSize();

   public double get(int index);

   public DoubleBuilder append(double element);

   public void destroy();

   public DoubleBuilder append(double[] element);

   public DoubleBuilder append(double[] doubles, int i, int len);

   public double[] toArray();

   public void reset();

   public void set(int index, double val);

}
