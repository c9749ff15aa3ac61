/*
 * Contract for an appendable character buffer that reports size and capacity, reads characters by
 * index, and can be trimmed or destroyed.
 */
package com.garralin.vtile.commons.util;

public interface FStringBuilder {
   public Boolean isDirect();

   public int capacity();

   public int size();

   public void trimToSize();

   public char get(int index);

   public FStringBuilder append(String str);

   public void destroy();

}
