/*
 * Callback that receives the x, y and z coordinates of a saved tile.
 */
package com.garralin.vtile.tiledispatch.consumer.saver;

public interface ITileSaveCallback {
  /**保存瓦片 回调*/
  void saveTile(int x, int y, int z);
}
