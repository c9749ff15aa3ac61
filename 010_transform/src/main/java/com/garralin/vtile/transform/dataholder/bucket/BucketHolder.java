/*
 * Keeps a tree of named counters, where each node holds a number and its child buckets keyed by
 * name. createBucket turns one record's property values into a chain of nested buckets, each
 * holding the record's metric. mergeBuckets adds another record along its own property path,
 * creating any missing nodes. mergeBucket and mergeBucketsList fold whole trees into the first
 * tree recursively. Protostuff tags and fastjson annotations control how the tree is serialized.
 */
package com.garralin.vtile.transform.dataholder.bucket;

import com.alibaba.fastjson.annotation.JSONField;
import com.garralin.vtile.transform.dataholder.IMetricsHolder;

import io.protostuff.Schema;
import io.protostuff.Tag;
import io.protostuff.runtime.RuntimeSchema;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BucketHolder {
	/**
	 * The schema is derived from the tags: name is 1, number is 2 and buckets is 3.
	 */
	public static final Schema<BucketHolder> schema = RuntimeSchema.getSchema(BucketHolder.class);
	@Tag(3)
	Map<String, BucketHolder> buckets;
	@Tag(1)
    String name;
	@Tag(2)
	double number=0;
	
    /**
     * buckets stays null here, so getBucket, addBucket and getBucketsList fail until setBuckets is
     * called.
     */
    BucketHolder(){
    }
    
    public BucketHolder(String key,double number){
    	this.number=number;
    	this.name=key;
    	this.buckets=new HashMap<String, BucketHolder>();
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, BucketHolder> getBuckets() {
		return buckets;
	}

	public void setBuckets(Map<String, BucketHolder> buckets) {
		this.buckets = buckets;
	}

	public Double getNumber() {
		return number;
	}

	public void setNumber(double number) {
		this.number = number;
	}
	
	/**
	 * 将数据转为集合类型
	 */
	@JSONField(serialize=false)
	public Collection<BucketHolder> getBucketsList(){
		// Excluded from JSON output. The result is the map's live values view.
		return this.buckets.values();
	}
	
	public BucketHolder getBucket(String name) {
		return this.buckets.get(name);
	}
	public void addBucket(BucketHolder bucket) {
		this.buckets.put(bucket.getName(), bucket);
	}
	/**
	 * For fastjson this setter is named number.
	 */
	@JSONField(name="number")
	public void add(double number) {
		this.number+=number;
	}
	
	public void accumulate(double number) {

	}
	
	public static BucketHolder mergeBucketsList(List<BucketHolder> list) {
		if(list == null || list.isEmpty()) {
			return null;
		}
		// The first tree is changed in place and returned, and the other trees are merged into it.
		BucketHolder root=list.get(0);
		BucketHolder item=null;
        for (int i = 1, size = list.size(); i < size; i++) {
        	item=list.get(i);
        	mergeBucket(root,item);
        }
		return root;
	}
	
	public static void mergeBucket(BucketHolder target,BucketHolder source) {
		target.add(source.getNumber());
		Map<String, BucketHolder> sourceBucketsMap=source.getBuckets();
		if(sourceBucketsMap==null) {
			return;
		}
		Set<Map.Entry<String, BucketHolder>> sourceKeys=sourceBucketsMap.entrySet();
        BucketHolder targetBucket=null;
		for (Map.Entry<String, BucketHolder> sourceEntry : sourceKeys) {		
			targetBucket =target.getBucket(sourceEntry.getKey());
			if(targetBucket==null) {
				// A source child missing from the target is attached by reference, so the two
				// trees then share that subtree.
				target.addBucket(sourceEntry.getValue());
				continue;
			}
			mergeBucket(targetBucket,sourceEntry.getValue());
		}		
	}
	
	
	public static BucketHolder createBucket(IMetricsHolder<Object[]> source) {
		Object[] properties=source.getProperties();
		// The root has a null name. With properties ["A","B"] and metric 5, the result is root(5)
		// -> A(5) -> B(5).
		BucketHolder root=new BucketHolder(null,source.getMetrics(),true);
		BucketHolder holder=root;
		for (int i = 0; i < properties.length; i++) {
			// A null property makes toString throw.
			String obj=properties[i].toString();
			BucketHolder next=new BucketHolder(obj,source.getMetrics());
			holder.addBucket(next);
			holder=next;
		}
		return root;
	}
	public static void mergeBuckets(BucketHolder holder,IMetricsHolder<Object[]> source){
		Object[] properties=source.getProperties();
		Map<String, BucketHolder> bucketsMap=holder.getBuckets();
		holder.add(source.getMetrics());
		for (int i = 0; i < properties.length; i++) {
			String obj=properties[i].toString();
			// Continuing that example with properties ["A","C"] and metric 2, root and A become 7,
			// and C(2) is created under A.
			if(bucketsMap.get(obj)!=null){
				bucketsMap.get(obj).add(source.getMetrics());
			}else{			
				bucketsMap.put(obj, new BucketHolder(obj,source.getMetrics()));
			}			
			bucketsMap=bucketsMap.get(obj).getBuckets();
		}
	}

    public BucketHolder(String key,double number, boolean isRoot){
		this(key,number);
    }
}
