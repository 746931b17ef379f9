/*
 * Tests MgdbOptUtil against an in-memory MongoDB server bound to a free local port and reopened
 * for each test. The order of setup matters: setUp binds the server, connects MgdbInitUtil,
 * selects the log collection, and only then builds MgdbOptUtil. Fixture records go straight into
 * the collection, so query and delete tests do not depend on the writers. The last test uses a
 * port with no listener to check the results returned when there is no connection.
 */
package com.norrelin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.InMemoryMongoServer;
import de.bwaldvogel.mongo.MongoServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each job against an in-memory MongoDB stand-in, joined as a caller joins the classes.
 */
public class MgdbOptUtilTest {

	private static final String KEY="order-42";
	private Logger logger=Logger.getLogger(MgdbOptUtilTest.class);
	private MongoServer server;
	private MgdbInitUtil miUtil;
	private boolean connected;
	private MgdbOptUtil optUtil;

	@Before
	public void setUp()
	{
		server=new InMemoryMongoServer();
		// Port 0 lets the system choose any free port, and the test reads it back below to build
		// the connection string.
		server.bind("127.0.0.1", 0);
		miUtil=new MgdbInitUtil("127.0.0.1:"+server.getLocalAddress().getPort(),logger,KEY);
		// Kept so the connection test can assert that this call returned true.
		connected=miUtil.setMongoDBAndCollection(logger,KEY,MgdbConstUtil.CT_MGLOG_DB,MgdbConstUtil.CT_MGLOG_TABLE);
		optUtil=new MgdbOptUtil(miUtil,pojo());
	}

	@After
	public void tearDown()
	{
		server.shutdownNow();
	}

	private MgdbPOJO pojo()
	{
		MgdbPOJO pojo=new MgdbPOJO();
		pojo.setLogger(logger);
		pojo.setLogKey(KEY);
		// Set so the writer test can check that it comes back as log_tpp.
		pojo.setTppProject(MgdbConstUtil.CT_TPP_PAY);
		return pojo;
	}

	private void insert(String key,int leval,String desc)
	{
		// Writes through the driver directly, so queries are checked independently of the logging
		// methods.
		miUtil.getCollection().insertOne(new Document("log_key",key).append("log_leval",leval).append("log_desc",desc));
	}

	private List<String> descs(List<Document> docList)
	{
		List<String> descList=new ArrayList<String>();
		for(Document doc:docList)
		{
			descList.add(doc.getString("log_desc"));
		}
		return descList;
	}

	@Test
	public void connectsAndChoosesTheLogCollection() throws InterruptedException
	{
		assertTrue(connected);
		// The database and collection constants resolve to the namespace Tpp.TppLog.
		assertEquals("Tpp.TppLog",miUtil.getCollection().getNamespace().getFullName());
		// only the kept client still watches the server; the probe client is closed
		String port=":"+server.getLocalAddress().getPort();
		int monitors=0;
		// Closed clients stop their monitor threads asynchronously, so this polls up to 50 times
		// at 100 ms (about 5 s) before asserting.
		for(int tries=0;tries<50;tries++)
		{
			monitors=0;
			for(Thread thread:Thread.getAllStackTraces().keySet())
			{
				// Counts only the threads named after this server's port, so other tests' servers
				// are not included.
				if(thread.isAlive()&&thread.getName().startsWith("cluster-")&&thread.getName().endsWith(port))
				{
					monitors++;
				}
			}
			if(monitors<=1)
			{
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(1,monitors);
	}

	@Test
	public void writesOneRecordAtEachLevel()
	{
		// Titles and descriptions carry each level's number (debug 1, info 2, error 3, warn 4), so
		// the loop below can find each record by "t"+leval.
		assertTrue(optUtil.debug("t1","d1"));
		assertTrue(optUtil.info("t2","d2"));
		assertTrue(optUtil.warn("t4","d4"));
		assertTrue(optUtil.error("t3","d3"));

		MongoCollection<Document> collection=miUtil.getCollection();
		assertEquals(4,collection.countDocuments());
		Map<String,Document> byTitle=new HashMap<String,Document>();
		for(Document doc:collection.find())
		{
			byTitle.put(doc.getString("log_title"),doc);
		}
		for(int leval=1;leval<=4;leval++)
		{
			Document doc=byTitle.get("t"+leval);
			assertEquals(Integer.valueOf(leval),doc.getInteger("log_leval"));
			assertEquals("d"+leval,doc.getString("log_desc"));
			assertEquals(KEY,doc.getString("log_key"));
			assertEquals(MgdbConstUtil.CT_TPP_PAY,doc.getString("log_tpp"));
			assertEquals(MgdbOptUtilTest.class.getName(),doc.getString("log_fromClass"));
			// The recorded origin is the calling test method, not the helper that wrote the
			// record.
			assertEquals("writesOneRecordAtEachLevel",doc.getString("log_fromMethod"));
		}
	}

	@Test
	public void queriesByExactValueSortedOrNot()
	{
		insert(KEY,4,"warned");
		// A different key, which the exact-value queries must exclude.
		insert("other",2,"other key");
		insert(KEY,1,"debugged");
		insert(KEY,3,"failed");

		List<String> found=descs(optUtil.getDataList("log_key",KEY));
		assertEquals(3,found.size());
		assertTrue(found.containsAll(Arrays.asList("warned","debugged","failed")));
		// Ascending by log_leval gives levels 1, 3, 4; descending reverses this.
		assertEquals(Arrays.asList("debugged","failed","warned"),descs(optUtil.getDataListAndSort("log_key",KEY,"log_leval",1)));
		assertEquals(Arrays.asList("warned","failed","debugged"),descs(optUtil.getDataListAndSort("log_key",KEY,"log_leval",-1)));
	}

	@Test
	public void queriesByCaseInsensitivePatternSortedOrNot()
	{
		insert(KEY,3,"Payment FAILED");
		insert(KEY,2,"paid");
		insert(KEY,1,"failover");

		// The pattern matches case-insensitively anywhere in the text: "Payment FAILED" and
		// "failover" match, and "paid" does not.
		List<String> found=descs(optUtil.likeQueryList("log_desc","fail"));
		assertEquals(2,found.size());
		assertTrue(found.containsAll(Arrays.asList("Payment FAILED","failover")));
		// failover has level 1 and Payment FAILED has level 3, which gives this order.
		assertEquals(Arrays.asList("failover","Payment FAILED"),descs(optUtil.likeQueryListAndSort("log_desc","fail","log_leval",1)));
		assertEquals(Arrays.asList("Payment FAILED","failover"),descs(optUtil.likeQueryListAndSort("log_desc","fail","log_leval",-1)));
	}

	@Test
	public void deletesByValue()
	{
		insert(KEY,1,"a");
		insert("other",2,"b");
		insert(KEY,3,"c");

		// The returned value is the number removed: both KEY records, leaving only the "other"
		// one.
		assertEquals(2,optUtil.deleteData("log_key",KEY));
		assertEquals(0,miUtil.getCollection().countDocuments(Filters.eq("log_key",KEY)));
		assertEquals(1,miUtil.getCollection().countDocuments());
	}

	@Test
	public void everyJobFailsQuietlyWhenNoServerAnswers() throws Exception
	{
		// Binding and then closing a socket yields a port that nothing is listening on.
		ServerSocket socket=new ServerSocket(0);
		int port=socket.getLocalPort();
		socket.close();
		// the driver waits its 30 s server-selection timeout before the probe fails
		MgdbInitUtil downUtil=new MgdbInitUtil("127.0.0.1:"+port,logger,KEY);
		assertFalse(downUtil.setMongoDBAndCollection(logger,KEY,MgdbConstUtil.CT_MGLOG_DB,MgdbConstUtil.CT_MGLOG_TABLE));

		MgdbOptUtil downOpt=new MgdbOptUtil(downUtil,pojo());
		// Writes still report true without a connection, while queries return null and the delete
		// returns 0.
		assertTrue(downOpt.debug("t","d"));
		assertTrue(downOpt.info("t","d"));
		assertTrue(downOpt.warn("t","d"));
		assertTrue(downOpt.error("t","d"));
		assertNull(downOpt.getDataList("log_key",KEY));
		assertNull(downOpt.getDataListAndSort("log_key",KEY,"log_leval",1));
		assertNull(downOpt.likeQueryList("log_desc","d"));
		assertNull(downOpt.likeQueryListAndSort("log_desc","d","log_leval",1));
		assertEquals(0,downOpt.deleteData("log_key",KEY));
	}
}
