/*
 * Wires the three helpers in the order they depend on each other. MgdbInitUtil connects and picks
 * the log database and collection, MgdbPOJO carries the logger and key, and MgdbOptUtil uses both
 * for the writes, queries and delete that follow.
 */
package com.norrelin.example;

import com.norrelin.util.MgdbConstUtil;
import com.norrelin.util.MgdbInitUtil;
import com.norrelin.util.MgdbOptUtil;
import com.norrelin.util.MgdbPOJO;

import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * Writes four log records, reads them back by key and by pattern, then deletes them.
 * Arguments: servers ("host:port", several joined by '#'), log key, pattern, four message texts.
 */
public class MgdbExample {

	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		Logger logger=Logger.getLogger(MgdbExample.class);
		// At least seven arguments are needed; with fewer, the reads of args[1] to args[6] throw
		// ArrayIndexOutOfBoundsException.
		String logKey=args[1];
		MgdbInitUtil miUtil=new MgdbInitUtil(args[0],logger,logKey);
		// The boolean result is ignored here, so a failed connection only shows up as the null
		// checked below.
		miUtil.setMongoDBAndCollection(logger,logKey,MgdbConstUtil.CT_MGLOG_DB,MgdbConstUtil.CT_MGLOG_TABLE);
		MgdbPOJO pojo=new MgdbPOJO();
		pojo.setLogger(logger);
		pojo.setLogKey(logKey);
		MgdbOptUtil optUtil=new MgdbOptUtil(miUtil,pojo);

		optUtil.info("example",args[3]);
		optUtil.warn("example",args[4]);
		optUtil.error("example",args[5]);
		optUtil.debug("example",args[6]);

		// With ascending level order the records print as debug (1), info (2), error (3), warn
		// (4), the numbers the tests expect for each level.
		List<Document> byKey=optUtil.getDataListAndSort("log_key",logKey,"log_leval",1);
		if(byKey==null)
		{
			System.out.println("not connected to MongoDB");
			return;
		}
		System.out.println("records of "+logKey+" by level:");
		for(Document doc:byKey)
		{
			System.out.println(doc.get("log_leval")+" "+doc.get("log_desc"));
		}
		System.out.println("log_desc matching "+args[2]+":");
		for(Document doc:optUtil.likeQueryList("log_desc",args[2]))
		{
			System.out.println(doc.get("log_leval")+" "+doc.get("log_desc"));
		}
		// Removes every record under this key, including any left by earlier runs, so the printed
		// count can exceed four.
		System.out.println("deleted: "+optUtil.deleteData("log_key",logKey));
	}
}
