/*
 * Opens a MongoDB client from a '#'-separated server list, then selects one collection, which
 * MgdbOptUtil reads through getCollection. The parsing constructor probes each server and builds
 * the shared client only if at least one probe did not throw, logging the outcome.
 * setMongoDBAndCollection must be called afterwards: until then collection stays null and every
 * MgdbOptUtil operation refuses to run. Any failure in that second step resets collection to null.
 */
package com.norrelin.util;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.Document;

public class MgdbInitUtil {

	private MongoClient mongoClient;
	private MongoDatabase mongoDatabase;
	private MongoCollection<Document> collection;
	public MongoCollection<Document> getCollection() {
		return collection;
	}
	public void setCollection(MongoCollection<Document> collection) {
		this.collection = collection;
	}

	public MgdbInitUtil()
	{

	}

	/**
	 * @param _mongoServerCfg servers as "host:port", separated by '#'
	 */
	public MgdbInitUtil(String _mongoServerCfg,Logger logger,String logKey)
	{
		// Example: "hostA:27017#hostB:27018" gives hosts hostA and hostB with ports 27017 and
		// 27018; an entry without ':' or with a non-numeric port throws out of the constructor
		// uncaught.
		String[] arrMGDB=_mongoServerCfg.split("#");
		String[] mongoServerIP=new String[arrMGDB.length];
		int[] mongoServerPort=new int[arrMGDB.length];
		String[] arrSubMGDB=null;
		for(int i=0;i<arrMGDB.length;i++)
		{
			arrSubMGDB=null;
			arrSubMGDB=arrMGDB[i].split(":");
			mongoServerIP[i]=arrSubMGDB[0];
			mongoServerPort[i]=Integer.parseInt(arrSubMGDB[1]);			
		}
		arrMGDB=null;
		boolean connected=getMongoClient(logger,logKey,mongoServerIP,mongoServerPort);
		if(!connected)
		{
			logger.info(logKey+ "初始化连接MongoDB Client失败");
		}
		else
		{
			logger.info(logKey+"初始化连接MongoDB数据库 成功");
		}
	}

	/**
	 * Returns true and sets mongoClient when fewer servers failed than were listed; with three
	 * servers and two failures, 2 < 3, so a client over all built addresses is created.
	 */
	private boolean getMongoClient(Logger logger,String logKey,String[] mongoServerIP, int[] mongoServerPort) {
		int failedCount=0;
		MongoClient mc = null;
		try {
			List<ServerAddress> addresses = new ArrayList<ServerAddress>();
			for(int i=0;i<mongoServerIP.length;i++)
			{
				// probe each server on its own; count the ones that fail
				try
				{
					ServerAddress address = new ServerAddress(mongoServerIP[i], mongoServerPort[i]);
					// The address is kept even if the probe client below throws, so the shared
					// client still lists that server.
					addresses.add(address);
					
					mc = new MongoClient(mongoServerIP[i],mongoServerPort[i]);
					System.out.println(mc.getConnectPoint());
				}
				catch(Exception e)
				{
					failedCount=failedCount+1;
					e.printStackTrace();
				}
				finally
				{
					// the probe client is only for this check; close it
					if(mc!=null)
					{
						mc.close();
					}
				}
			}
			if(failedCount>=mongoServerIP.length)
			{
				logger.error(logKey + "MongoDB连接失败异常");
				mongoClient=null;
				return false;
			} else {
				
				logger.info(logKey + "MongoDB连接成功");
				mongoClient = new MongoClient(addresses);
				return true;
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			logger.error(logKey + "MongoDB连接成功");

			return false;
		}
	}
	/**
	 * Needs mongoClient from the parsing constructor; otherwise it returns false and leaves
	 * collection null.
	 */
	public boolean setMongoDBAndCollection(Logger logger,String logKey,String DBName, String tableName) {
		try {
			if(mongoClient==null)
			{
				logger.error(logKey + "MongoDB DBAndCollection连接成功,mongoClient为空");
				this.setCollection(null);
				return false;
			}
			mongoDatabase = mongoClient.getDatabase(DBName);
			if(mongoDatabase==null)
			{
				logger.error(logKey + "MongoDB DBAndCollection连接成功,mongoDatabase为空");
				this.setCollection(null);
				return false;
			}
			collection = mongoDatabase.getCollection(tableName);
			logger.info(logKey + "MongoDB DBAndCollection连接成功");
			this.setCollection(collection);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logKey + "MongoDB DBAndCollection连接成功,抛异常:"+e.toString());
			this.setCollection(null);
			return false;
		}
	}
}
