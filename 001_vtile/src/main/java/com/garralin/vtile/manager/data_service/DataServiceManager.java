/*
 * Manages data-service records through the generic ServiceManager base, stored under the
 * "data_service" root. Registration and update first check that the service's alias fields do not
 * collide. Updating a data service rebuilds every vector service whose layer levels point at it.
 * Renaming also rewrites the layer data names in the styles owned by those vector services. When a
 * style save fails, rename undoes its style, record and vector-service changes. If undoing the
 * styles itself fails, the error is reported as a serious rollback failure.
 */
package com.garralin.vtile.manager.data_service;

import com.garralin.vtile.bean.Idable;
import com.garralin.vtile.dao.IMetaDataDao;
import com.garralin.vtile.dao.data_service.DataServiceDao;
import com.garralin.vtile.exception.InvalidException;
import com.garralin.vtile.exception.RollbackException;
import com.garralin.vtile.exception.UException;
import com.garralin.vtile.manager.abstractclass.ServiceManager;
import com.garralin.vtile.manager.style.IStyleManager;
import com.garralin.vtile.manager.vector_service.IVectorServiceManager;
import com.garralin.vtile.model.data_service.DataServiceBuilder;
import com.garralin.vtile.model.data_service.IDataService;
import com.garralin.vtile.model.style.IStyleService;
import com.garralin.vtile.model.style.StyleJson;
import com.garralin.vtile.model.style.layer.AbstractLayer;
import com.garralin.vtile.model.style.layer.Layer;
import com.garralin.vtile.model.vector_service.IVectorService;
import com.garralin.vtile.model.vector_service.VectorServiceBuilder;
import com.garralin.vtile.model.vector_service.layer.ILayer;
import com.garralin.vtile.model.vector_service.layer.ILayerLevel;
import com.garralin.vtile.model.vector_service.layer.LayerBean;
import com.garralin.vtile.model.vector_service.layer.LayerDataBean;
import com.garralin.vtile.model.vector_service.storage.IStorageInfo;
import com.garralin.vtile.resources.command.Constants;
import com.garralin.vtile.resources.command.QueryFilter;
import com.garralin.vtile.resources.datatable.ITable;
import com.garralin.vtile.resources.datatable.dao.IScroll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DataServiceManager extends ServiceManager<IDataService,DataServiceBuilder> implements IDataServiceManager{
	/**
	 * Passed to the base constructor as the manager root, and also handed to the DAO.
	 */
	protected static final String MANAGER_ROOT = "data_service";

	public DataServiceManager() {
		super(new DataServiceBuilder(),MANAGER_ROOT);
	}

	@Override
	protected IMetaDataDao<IDataService> getMetaDataDao() throws Exception {
		// The DAO is built lazily on first use and cached in the inherited field. It is assigned
		// only after init() succeeds, so a failing init leaves the field null and the next call
		// tries again.
		if(this.metaDataDao == null) {
			DataServiceDao metaDataDao = new DataServiceDao(idFieldName,beanBuilder,table,client,managerRoot,readOnly);
			metaDataDao.init();
			this.metaDataDao = metaDataDao;
		}
		return this.metaDataDao;
	}

	@Override
	public void register(IDataService dataService) throws Exception {
		// Unlike registerNoCheck, a collision or connection failure here throws InvalidException
		// before anything is added.
		checkInvalid(dataService);

		super.doAdd(dataService);
	}

	@Override
	public void registerNoCheck(IDataService dataService) throws Exception {
		super.doAdd(dataService);
	}

	/**
	 * Fetching the table first turns any connection error into an InvalidException naming the
	 * service, before the alias check runs.
	 */
	protected void checkInvalid(IDataService dataService) throws InvalidException {
		String duplicateStr;
		ITable table = null;
		try {
			table = dataService.getTable();
		} catch (Exception e) {
			UException.printStackTrace(e);
			throw new InvalidException("dataService",dataService.mark()+"获得连接失败 ,错误原因:"+e.getMessage());
		}
		String[] aliasFields = dataService.getAliasFiledArr();
		Set<String> fieldsSet = new HashSet<>();
		Set<String> duplicateSet = new HashSet<>();
		int len = aliasFields.length;
		// Each alias seen a second time goes into duplicateSet. For example, ["a","b","a","a"]
		// yields {"a"}, reported once however often it repeats.
		for (int i = 0; i < len; i++) {
			if(fieldsSet.contains(aliasFields[i])) {
				duplicateSet.add(aliasFields[i]);
			}else {
				fieldsSet.add(aliasFields[i]);
			}
		}
		// The names are joined from a HashSet, so their order in the message is not fixed.
		if(!duplicateSet.isEmpty()) {
			duplicateStr = StringUtils.join(duplicateSet,",");
			throw new InvalidException("dataService",
					"字段: "+duplicateStr+" 存在别名冲突，请勿选择存在别名冲突的字段");
		}
	}


	@Override
	public void unRegister(String id) throws Exception {
		super.doRemove(id);
	}

	
	/**
	 * 更新数据服务及相关矢量服务
	 * @param dataService
	 * @throws Exception 
	 */
	@Override
	public void update(IDataService dataService) throws Exception {
		checkInvalid(dataService);
		// The fields are set to null and then read back through getFields before doUpdate. The
		// saved record therefore carries what getFields yields after the reset, not the previous
		// value.
		dataService.getBean().setFields(null);
		dataService.getFields();
		super.doUpdate(dataService);

		// 更改相关VectorService
		List<IVectorService> relatedServices= findRelatedVectorService(dataService);
		// Runs after the data service is saved, so the rebuilt vector services are built from the
		// updated record.
		updateRelatedVectorService(relatedServices);
	}

	private List<IVectorService> findRelatedVectorService(IDataService dataService) {
		// 查找相关VectorService
		IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
		// An empty QueryFilter lists every vector service. Each one is then scanned layer by layer
		// and level by level, so the cost grows with the total number of levels.
		List<IVectorService> services = vectorServiceManager.list(new QueryFilter());
		List<IVectorService> relatedServices = services.stream().filter(service->{
			Iterator<ILayer> it= service.getLayerMap().values().iterator();
			while(it.hasNext()){
				ILayer layer= it.next();
				Iterator<ILayerLevel> itx= layer.getLevelMap().values().iterator();
				while(itx.hasNext()){
					ILayerLevel level= itx.next();
					// A service is kept as soon as any one level's dataset belongs to this data
					// service, matched by id.
					if(((String) ((Idable) dataService).getId()).equals(((Idable) level.getDataSet().getDataService()).getId())){
						return true;
					}
				}
			}
			return false;
		}).collect(Collectors.toList());
		return relatedServices;
	}

	private List<IStyleService> findRelatedStyle(List<IVectorService> services){
		// 查找相关样式
		List<IStyleService> styles= new ArrayList<>();
		IStyleManager styleManager= client.getStyleManager();
		for(int i=0;i<services.size();i++) {
			IVectorService service= services.get(i);
			QueryFilter filter= new QueryFilter();
			// Collects styles whose ownServer field equals the vector service id. A style is added
			// once per matching service.
			filter.addFilter("ownServer", Constants.OPERATION.EQ, new Object[]{((Idable) service).getId()});
			List<IStyleService> stylesList= styleManager.list(filter);
			styles.addAll(stylesList);
		}
		return styles;
	}

	private void updateRelatedVectorService(List<IVectorService> relatedServices) throws Exception {
		IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
		for(IVectorService service: relatedServices) {
			// Each service is rebuilt under its existing id from its data-service ids, origin,
			// resolutions and SRID. Storage, UTF-grid and cache info are copied over only when
			// present, so the update replaces the service in place.
			IVectorService newService= new VectorServiceBuilder(service.getClient()).fromDataService((String) ((Idable) service).getId(),service.getDataServiceIds(),service.getOrigin(),service.getResolutions(),service.getBean().getSrid());
			if(service.getStorageInfo()!=null){
				Map<String, LayerDataBean> cacheTileLayerBeanMap= service.getCacheTileLayers();
				newService.addStorageInfo(service.getStorageInfo(), cacheTileLayerBeanMap);
			}
			if(service.getUtfgridInfo()!=null){
				newService.addUtfgridInfo(service.getUtfgridInfo());
			}
			if(service.getCacheInfo()!=null){
				newService.addCacheInfo(service.getCacheInfo());
			}
			vectorServiceManager.update(newService);
		}
	}

	/**
	 * 更新样式，失败则回滚
	 * @param relatedStyles
	 * @param oldName
	 * @param newName
	 * @throws Exception
	 */
	private void updateRelatedStyle(List<IStyleService> relatedStyles, String oldName,String newName) throws Exception {
		IStyleManager styleManager= client.getStyleManager();
		// Styles are edited in memory and saved one at a time. The first failed save stops the
		// loop.
		boolean allPass= true;
		Exception firstException= null;
		for(IStyleService style: relatedStyles) {
			StyleJson styleJson= style.getStyleJsonBean();
			updateLayers(styleJson.getLayers(),oldName,newName);
			style.setStyleJson(styleJson.toJson());
			try {
				styleManager.save(style);
			} catch (Exception e) {
				UException.printStackTrace(e);
				allPass= false;
				firstException= e;
				// 有问题 直接回滚。
				break;
			}
		}
		// Rollback swaps the names back on every related style and saves each one, including
		// styles never reached. A failed rollback save throws RollbackException. Otherwise a plain
		// Exception with the first error's message is thrown, so callers can tell the two outcomes
		// apart.
		if(!allPass) {
			for(IStyleService style: relatedStyles) {
				StyleJson styleJson= style.getStyleJsonBean();
				updateLayers(styleJson.getLayers(),newName,oldName);
				style.setStyleJson(styleJson.toJson());
				try {
					styleManager.save(style);
				} catch (Exception e) {
					UException.printStackTrace(e);
					allPass= false;
					throw new RollbackException(e);
				}
			}
			throw new Exception(firstException.getMessage());
		}
	}

	/**
	 * Walks the layer tree recursively. With oldName "roads", a Layer whose data is "roads"
	 * becomes newName, and "roads" plus the label suffix becomes newName plus the suffix. Layers
	 * that are not Layer instances are searched through their children.
	 */
	private void updateLayers(List<AbstractLayer> layers, String oldName, String newName) {
		int size= layers.size();
		for(int i=0;i<size;i++) {
			AbstractLayer layer= layers.get(i);
			if(layer instanceof Layer) {
				if(((Layer) layer).getData().equals(oldName)) {
					((Layer) layer).setData(newName);
				}else if(((Layer) layer).getData().equals(oldName + LayerBean.LABEL_SUFFIX)) {
					((Layer) layer).setData(newName + LayerBean.LABEL_SUFFIX);
				}
			}else {
				updateLayers(layer.getChildren(),oldName,newName);
			}
		}
	}

	@Override
	public IScroll<IDataService> scroll(QueryFilter queryFilter) {
		return super.scroll(queryFilter);
	}

	@Override
	public void start(String id) throws Exception{
		super.start(id);
	}

	@Override
	public void stop(String id) throws Exception{
		super.stop(id);
	}

	@Override
	public IDataService get(String id) {
		return super.get(id);
	}
	
	@Override
	public IDataService findOne(QueryFilter queryFilter) {
		// Overwrites the caller's filter paging to start 0 and limit 1. Returns null when nothing
		// matches.
		queryFilter.setStart(0);
		queryFilter.setLimit(1);
		List<IDataService> iList =super.list(queryFilter);
		if(iList!=null && !iList.isEmpty()){
			return iList.get(0);
		}
		return null;
	}

	@Override
	public void rename(String id, String newName) throws Exception {
		IDataService dataService= get(id);
		if(dataService == null){
			// An unknown id fails here, before any state changes.
			throw new RuntimeException("数据服务 "+id+" 不存在");
		}
		rename(dataService,newName);
	}
	
	@Override
	public void rename(IDataService dataService, String newName) throws Exception {
		if(dataService == null){
			throw new RuntimeException("数据服务 "+dataService+" 不存在");
		}
		// The old name is captured before the bean is changed. It is needed for rewriting styles
		// and for restoring the record. The related vector services are found by id, so setting
		// the new name first does not affect the lookup.
		String oldName= dataService.getName();
		dataService.getBean().setName(newName);
		//找到相关的VectorService
		List<IVectorService> relatedServices= findRelatedVectorService(dataService);
		List<IStyleService> relatedStyles= findRelatedStyle(relatedServices);

		dataService.getBean().setFields(null);
		//更新字段
		dataService.getFields();

		// The new name is persisted before the vector services are rebuilt, because they read the
		// stored data service.
		this.doUpdate(dataService);

		// 更改相关VectorService
		updateRelatedVectorService(relatedServices);
		// 更改相关Style
		try {
			try {
				// A RollbackException passes straight to the outer handler. Any other exception
				// means the styles were already restored, so the record's old name is saved again,
				// the vector services are rebuilt once more, and the error is rethrown.
				updateRelatedStyle(relatedStyles, oldName, newName);
			} catch (RollbackException e) {
				throw e;
			} catch (Exception e) {
				// 样式已回滚，恢复数据服务名称及相关VectorService
				dataService.getBean().setName(oldName);
				this.doUpdate(dataService);
				updateRelatedVectorService(relatedServices);
				throw e;
			}
			// Storage is renamed only after the styles succeed. The label storage is renamed only
			// when it exists.
			IStorageInfo storageInfo= dataService.getStorageInfo();
			if(storageInfo!=null) {
				storageInfo.rename(dataService.getStorageName());
				if(storageInfo.getLabelStorageName()!=null) {
					storageInfo.renameLabel(dataService.getLabelStorageName());
				}
				dataService.addStorageInfo(storageInfo);
			}
			// Calls update, which re-runs the alias check, saves the record and rebuilds the
			// related vector services once more.
			update(dataService);
		} catch (RollbackException e) {
			e.printStackTrace();
			String msg= "严重错误 dataService id : "+(String) ((Idable) dataService).getId()+" 更改名称回滚失败 错误 : "+e.getMessage();
			throw new Exception(msg);
		}
	}

}
