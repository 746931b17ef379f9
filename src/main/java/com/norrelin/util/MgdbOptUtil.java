/*
 * Writes log records into the MongoDB collection held by an MgdbInitUtil and offers equality,
 * regex and delete helpers on that same collection. The four level methods each build one map per
 * call from the MgdbPOJO context, the caller's stack position and a level number from
 * MgdbConstUtil. They insert it through insertData and echo it to the POJO's log4j logger. Every
 * public method rereads miUtil.getCollection() on each call, so a null collection is reported
 * through the POJO logger and yields null, 0 or no insert instead of a driver call.
 */
package com.norrelin.util;

import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;

public class MgdbOptUtil {

	/**
	 * Source of the collection; it must be non-null, since every method dereferences it.
	 */
	private MgdbInitUtil miUtil;
	
	public MgdbInitUtil getMiUtil() {
		return miUtil;
	}

	public void setMiUtil(MgdbInitUtil miUtil) {
		this.miUtil = miUtil;
	}

	
	/**
	 * Supplies the logger, key and request fields; it and its logger must be non-null, because the
	 * error paths log through them.
	 */
	private MgdbPOJO log_pojo;
	public MgdbPOJO getLog_pojo() {
		return log_pojo;
	}

	public void setLog_pojo(MgdbPOJO log_pojo) {
		this.log_pojo = log_pojo;
	}

	public MgdbOptUtil(MgdbInitUtil miUtil,MgdbPOJO log_pojo)
	{
		this.setMiUtil(miUtil);
		this.setLog_pojo(log_pojo);
	}
	
	/**
	 * Returns true whenever the outer block finishes, even if the insert failed, because the inner
	 * catch only logs; false comes only when the final logger call or the inner catch's own
	 * logging throws.
	 */
	public boolean debug(String log_title,String log_desc)
	{
		try {

			Map<String,Object> map=new HashMap<String,Object>();
			
			try
			{
				map.put("log_key", this.log_pojo.getLogKey());
				// The time text ends with milliseconds after a colon, e.g. 14:05:09:007; a new
				// formatter is built per call, so none is shared across threads.
				map.put("log_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
				map.put("log_title",log_title);
				map.put("log_desc", log_desc);
				map.put("log_tpp", this.log_pojo.getTppProject());
				map.put("log_fromIp", this.log_pojo.getFromIp());
				map.put("log_fromReferer", this.log_pojo.getFromReferer());
				// Resolving the local host can throw; the inner catch then skips the insert, and
				// the fields after this one stay unset.
				map.put("log_locServIp", InetAddress.getLocalHost().getHostAddress());
				// Index 0 of a fresh stack trace is debug itself, so index 1 is its caller; a call
				// made through another wrapper records that wrapper instead.
				map.put("log_fromClass", (new Exception()).getStackTrace()[1].getClassName());
				map.put("log_fromMethod", (new Exception()).getStackTrace()[1].getMethodName());
				map.put("log_fromLine", (new Exception()).getStackTrace()[1].getLineNumber());
				map.put("log_leval", MgdbConstUtil.CT_LOG_DEBUG);
				map.put("log_jsession", this.log_pojo.getjSessionID());
				map.put("log_userid",this.log_pojo.getUserOBJID());
				if(miUtil.getCollection()!=null){
					this.insertData(map);
				}else
				{
					this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
				this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "插入MongoDB异常,不能操作:"+ee.toString());
			}
			// Runs after the inner try either way, so a partial map is still echoed locally when
			// building or inserting it failed.
			this.log_pojo.getLogger().debug(map.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB插入数据异常:"+e.toString());
			return false;
		}
	}
	
	/**
	 * Same steps as debug, stored with level CT_LOG_INFO and echoed at log4j info.
	 */
	public boolean info(String log_title,String log_desc)
	{
		try {

			Map<String,Object> map=new HashMap<String,Object>();
			try
			{
				map.put("log_key", this.log_pojo.getLogKey());
				map.put("log_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
				map.put("log_title",log_title);
				map.put("log_desc", log_desc);
				map.put("log_tpp", this.log_pojo.getTppProject());
				map.put("log_fromIp", this.log_pojo.getFromIp());
				map.put("log_fromReferer", this.log_pojo.getFromReferer());
				map.put("log_locServIp", InetAddress.getLocalHost().getHostAddress());
				map.put("log_fromClass", (new Exception()).getStackTrace()[1].getClassName());
				map.put("log_fromMethod", (new Exception()).getStackTrace()[1].getMethodName());
				map.put("log_fromLine", (new Exception()).getStackTrace()[1].getLineNumber());
				map.put("log_leval", MgdbConstUtil.CT_LOG_INFO);
				map.put("log_jsession", this.log_pojo.getjSessionID());
				map.put("log_userid",this.log_pojo.getUserOBJID());
				if(miUtil.getCollection()!=null){
					this.insertData(map);
				}else
				{
					this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
				this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "插入MongoDB异常,不能操作:"+ee.toString());
			}
			this.log_pojo.getLogger().info(map.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB插入数据异常:"+e.toString());
			return false;
		}
	}
	
	/**
	 * Same steps as debug, with level CT_LOG_ERROR; the echo also goes to log4j error.
	 */
	public boolean error(String log_title,String log_desc)
	{
		try {

			Map<String,Object> map=new HashMap<String,Object>();
			
			try
			{
				map.put("log_key", this.log_pojo.getLogKey());
				map.put("log_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
				map.put("log_title",log_title);
				map.put("log_desc", log_desc);
				map.put("log_tpp", this.log_pojo.getTppProject());
				map.put("log_fromIp", this.log_pojo.getFromIp());
				map.put("log_fromReferer", this.log_pojo.getFromReferer());
				map.put("log_locServIp", InetAddress.getLocalHost().getHostAddress());
				map.put("log_fromClass", (new Exception()).getStackTrace()[1].getClassName());
				map.put("log_fromMethod", (new Exception()).getStackTrace()[1].getMethodName());
				map.put("log_fromLine", (new Exception()).getStackTrace()[1].getLineNumber());
				map.put("log_leval", MgdbConstUtil.CT_LOG_ERROR);
				map.put("log_jsession", this.log_pojo.getjSessionID());
				map.put("log_userid",this.log_pojo.getUserOBJID());
				if(miUtil.getCollection()!=null){
					this.insertData(map);
				}else
				{
					this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
				this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "插入MongoDB异常,不能操作:"+ee.toString());
			}
			this.log_pojo.getLogger().error(map.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB插入数据异常:"+e.toString());
			return false;
		}
	}
	
	/**
	 * Same steps as debug, with level CT_LOG_WARN, echoed at log4j warn.
	 */
	public boolean warn(String log_title,String log_desc)
	{
		try {

			Map<String,Object> map=new HashMap<String,Object>();
			
			try
			{
				map.put("log_key", this.log_pojo.getLogKey());
				map.put("log_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
				map.put("log_title",log_title);
				map.put("log_desc", log_desc);
				map.put("log_tpp", this.log_pojo.getTppProject());
				map.put("log_fromIp", this.log_pojo.getFromIp());
				map.put("log_fromReferer", this.log_pojo.getFromReferer());
				map.put("log_locServIp", InetAddress.getLocalHost().getHostAddress());
				map.put("log_fromClass", (new Exception()).getStackTrace()[1].getClassName());
				map.put("log_fromMethod", (new Exception()).getStackTrace()[1].getMethodName());
				map.put("log_fromLine", (new Exception()).getStackTrace()[1].getLineNumber());
				map.put("log_leval", MgdbConstUtil.CT_LOG_WARN);
				map.put("log_jsession", this.log_pojo.getjSessionID());
				map.put("log_userid",this.log_pojo.getUserOBJID());
				if(miUtil.getCollection()!=null){
					this.insertData(map);
				}else
				{
					this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
				this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "插入MongoDB异常,不能操作:"+ee.toString());
			}
			this.log_pojo.getLogger().warn(map.toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB插入数据异常:"+e.toString());
			return false;
		}
	}
	/**
	 * Returns every document whose field equals the string value, ordered by sortColumnName; null
	 * means there is no collection or the cursor could not be opened, while an empty list means no
	 * match.
	 */
	public List<Document> getDataListAndSort(String queryColumnName, String queryColumnValue,
											 String sortColumnName, int sort) {

		if(miUtil.getCollection()==null){
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
			return null;
		}
		// MongoDB sort uses 1 for ascending and -1 for descending; the value is passed through
		// unchecked.
		FindIterable<Document> findIterable = miUtil.getCollection().find(Filters.eq(queryColumnName, queryColumnValue)).sort(new Document(sortColumnName, sort));
		MongoCursor<Document> mongoCursor = null;
		try{
			// Only opening the cursor is guarded; errors while iterating below propagate to the
			// caller.
			mongoCursor=findIterable.iterator();
		}catch(Exception eee)
		{
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接失败异常:"+eee.toString());
			eee.printStackTrace();
			mongoCursor=null;
			return null;
		}
		List<Document> docList=new ArrayList<Document>();
		Document doc=null;
		// All matches are loaded into memory, so a broad filter yields a large list.
		while(mongoCursor.hasNext()){
			doc=mongoCursor.next();
			docList.add(doc);
		}
		return docList;
	}
	
	/**
	 * Same as getDataListAndSort without ordering, so results come in the server's natural order.
	 */
	public List<Document> getDataList(String queryColumnName, String queryColumnValue) {

		if(miUtil.getCollection()==null)
		{
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
			return null;
		}
		
		FindIterable<Document> findIterable = miUtil.getCollection().find(Filters.eq(queryColumnName, queryColumnValue));
		MongoCursor<Document> mongoCursor = null;
		try{
			mongoCursor=findIterable.iterator();
		}catch(Exception eee)
		{
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接失败异常:"+eee.toString());
			eee.printStackTrace();
			mongoCursor=null;
			return null;
		}
		List<Document> docList=new ArrayList<Document>();
		Document doc=null;
		while(mongoCursor.hasNext()){
			doc=mongoCursor.next();
			docList.add(doc);
		}
		return docList;
	}

	/**
	 * queryCloumnValue is a Java regular expression, not a plain substring: it is compiled
	 * case-insensitively and matched anywhere in the field, so "ab" matches "xABy" and "." matches
	 * any character.
	 */
	public List<Document> likeQueryListAndSort(String queryCloumnName,String queryCloumnValue,String sortCloumnName,int order)
	{
		if(miUtil.getCollection()==null){
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
			return null;
		}
		// A malformed pattern throws PatternSyntaxException here, before the cursor guard, so it
		// reaches the caller.
		Pattern pattern = Pattern.compile(queryCloumnValue, Pattern.CASE_INSENSITIVE);
		BasicDBObject query=new BasicDBObject();
		query.put(queryCloumnName, pattern);

		BasicDBObject sort=new BasicDBObject();	
		sort.put(sortCloumnName, order);
		
		FindIterable<Document> findIterable = miUtil.getCollection().find(query).sort(sort);
		MongoCursor<Document> mongoCursor = null;
		try{
			mongoCursor=findIterable.iterator();
		}catch(Exception eee)
		{
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接失败异常:"+eee.toString());
			eee.printStackTrace();
			mongoCursor=null;
			return null;
		}
		List<Document> docList=new ArrayList<Document>();
		Document doc=null;
		while(mongoCursor.hasNext()){
			doc=mongoCursor.next();
			docList.add(doc);
		}
		return docList;	
	}
	
	/**
	 * Regex match as in likeQueryListAndSort, without ordering.
	 */
	public List<Document> likeQueryList(String queryCloumnName,String queryCloumnValue)
	{
		if(miUtil.getCollection()==null){
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
			return null;
		}
		Pattern pattern = Pattern.compile(queryCloumnValue, Pattern.CASE_INSENSITIVE);
		BasicDBObject query=new BasicDBObject();
		query.put(queryCloumnName, pattern);

		FindIterable<Document> findIterable = miUtil.getCollection().find(query);
		MongoCursor<Document> mongoCursor = null;
		try{
			mongoCursor=findIterable.iterator();
		}catch(Exception eee)
		{
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接失败异常:"+eee.toString());
			eee.printStackTrace();
			mongoCursor=null;
			return null;
		}
		List<Document> docList=new ArrayList<Document>();
		Document doc=null;
		while(mongoCursor.hasNext()){
			doc=mongoCursor.next();
			docList.add(doc);
		}
		return docList;	
	}
	
	/**
	 * Removes every document whose field equals the value and returns how many went; 0 also comes
	 * back when there is no collection, so callers cannot tell that case from no match.
	 */
	public long deleteData(String columnName, String columnValue) {
		if(miUtil.getCollection()==null){
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
			return 0;
		}
		return miUtil.getCollection().deleteMany(Filters.eq(columnName, columnValue)).getDeletedCount();
	}
	
	
	/**
	 * Only the level methods call this, after their own null check; driver errors from insertOne
	 * propagate to their inner catch.
	 */
	private void insertData(Map<String,Object> dataMap){

		if(miUtil.getCollection()==null){
			this.log_pojo.getLogger().error(this.log_pojo.getLogKey() + "MongoDB连接异常,不能操作");
			return;
		}
		Document document = new Document();
		// HashMap iteration order decides the field order in the stored document, so that order is
		// not fixed.
		for (Map.Entry<String, Object> map : dataMap.entrySet()) {
			document.put(map.getKey(), map.getValue());
		}
		miUtil.getCollection().insertOne(document);
	}
}
