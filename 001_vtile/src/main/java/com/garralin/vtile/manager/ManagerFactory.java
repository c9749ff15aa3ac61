package com.garralin.vtile.manager;

import com.garralin.vtile.manager.cell.ITileDataCellManager;
import com.garralin.vtile.manager.data_service.IDataServiceManager;
import com.garralin.vtile.manager.data_sources.IDataSourcesManager;
import com.garralin.vtile.manager.font.IFontManager;
import com.garralin.vtile.manager.node.INodeManager;
import com.garralin.vtile.manager.style.IStyleManager;
import com.garralin.vtile.manager.task.ITaskManager;
import com.garralin.vtile.manager.texture.ITextureManager;
import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.service.client.Client;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Service locator of the client's managers. Each manager interface maps to the name of its
 * implementation, which is loaded through the class loader set with setLoader, so an
 * implementation living in another part (the tile-data cell manager of transform) is found at run
 * time. Every call builds a new manager for the given client: setClient, then init. An
 * implementation with a static getInstance (the process's one task queue) is taken from it instead.
 */
public class ManagerFactory {

	private static final Map<Class<?>, String> IMPLEMENTATIONS = new HashMap<>();

	static {
		IMPLEMENTATIONS.put(IDataSourcesManager.class, "com.garralin.vtile.manager.data_sources.DataSourcesManager");
		IMPLEMENTATIONS.put(IDataServiceManager.class, "com.garralin.vtile.manager.data_service.DataServiceManager");
		IMPLEMENTATIONS.put(IVectorServiceManager.class, "com.garralin.vtile.manager.vector_service.VectorServiceManager");
		IMPLEMENTATIONS.put(ITextureManager.class, "com.garralin.vtile.manager.texture.TextureManager");
		IMPLEMENTATIONS.put(IStyleManager.class, "com.garralin.vtile.manager.style.StyleManager");
		IMPLEMENTATIONS.put(IFontManager.class, "com.garralin.vtile.manager.font.FontManager");
		IMPLEMENTATIONS.put(ITileDataCellManager.class, "com.garralin.vtile.transform.service.TileDataCellManager");
		IMPLEMENTATIONS.put(INodeManager.class, "com.garralin.vtile.manager.node.NodeManager");
		IMPLEMENTATIONS.put(ITaskManager.class, "com.garralin.vtile.tiledispatch.task.TileDispatchTaskManager");
	}

	private static volatile ClassLoader loader = ManagerFactory.class.getClassLoader();

	/**
	 * A null loader falls back to the one that loaded this class.
	 */
	public static void setLoader(ClassLoader classLoader) {
		loader = classLoader != null ? classLoader : ManagerFactory.class.getClassLoader();
	}

	/**
	 * Builds the manager that implements iface, hands it the client and initialises it. An
	 * interface with no known implementation, or an implementation that cannot be loaded or
	 * initialised, throws.
	 */
	public static <T> T getManager(Class<T> iface, Client client) throws Exception {
		String className = IMPLEMENTATIONS.get(iface);
		if (className == null) {
			throw new IllegalArgumentException("没有管理器实现: " + iface.getName());
		}
		Class<?> implClass = Class.forName(className, true, loader);
		T manager = iface.cast(hasGetInstance(implClass) ? implClass.getMethod("getInstance").invoke(null)
				: implClass.getDeclaredConstructor().newInstance());
		IClientManager clientManager = (IClientManager) manager;
		clientManager.setClient(client);
		clientManager.init();
		return manager;
	}

	private static boolean hasGetInstance(Class<?> implClass) {
		try {
			return Modifier.isStatic(implClass.getMethod("getInstance").getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
