/*
 * Chooses which Writer implementation serves a tile type. getWriterClass maps feature tiles to
 * VarintFeatureWriter and all other types to ConcurrentVarintWriter or VarintWriter, depending on
 * the multithread request and a global switch. getWriter creates an instance only for vector tiles
 * of version 1.0 or 2.0 and returns null otherwise.
 */
package com.garralin.vtile.transform.writer;

import com.garralin.vtile.commons.conf.GlobalTileSettings;
import com.garralin.vtile.commons.reflect.Bean;
import com.garralin.vtile.transform.enums.TILE_TYPE;
import com.garralin.vtile.transform.enums.TILE_VERSION_ENUM;

public class WriterManager {
	
	/**
	 * 根据瓦片类型指定使用何种writer; 与getWriter方法互补
	 */
	public static Class<? extends Writer> getWriterClass(TILE_TYPE tile_type, TILE_VERSION_ENUM tileVersion, boolean useMultiThread) {
		if (tile_type == TILE_TYPE.feature) {
			return VarintFeatureWriter.class;
		}
		else {
			// The global switch overrides the caller's request to use multiple threads.
			if (GlobalTileSettings.DISABLE_INGRID_MULTITHREAD) {
				useMultiThread = false;
			}
			
			if (useMultiThread)
				return ConcurrentVarintWriter.class;
			else
				return VarintWriter.class;
		}
	}

	public static Writer getWriter(TILE_TYPE tile_type, TILE_VERSION_ENUM tileVersion) {
		switch (tile_type) {
			// Any other version leaves this case and falls through, like any other tile type, to
			// the null return.
			case vector_tile: {
				if (tileVersion == TILE_VERSION_ENUM.v1_0) {
					return (Writer) Bean.newInstance(JsonWriterVersion1_0.class);
				}
				else if (tileVersion == TILE_VERSION_ENUM.v2_0) {
					return (Writer) Bean.newInstance(VarintWriter.class);					
				}
			}
				
		}
		
		return null;
	}
}
