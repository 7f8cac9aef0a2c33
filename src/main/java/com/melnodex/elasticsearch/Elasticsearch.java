/*
 * Builds a nested JSON document from one run's CPU, thread, memory, network and launch metrics,
 * adds the package and use-case names read from tempfiles.json in the working directory, and
 * indexes it in the apk_schema3 index under type apk_analyser3. pushToElasticsearch only delegates
 * to update. searchES reads back up to 1000 documents from the same index and type and writes the
 * response text to a mobile.json file under the rootFolder named in that same tempfiles.json. Each
 * call opens its own transport client through connectES, using the static hostname and port, and
 * closes it once the request returns.
 */
package com.melnodex.elasticsearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Elasticsearch extends HttpServlet {
	/**
	 * Public and static, so a change here applies to every connection opened after it; 9300 is the
	 * Elasticsearch transport port, not the HTTP one.
	 */
	public static String hostname = "localhost";
	public static int port = 9300;
	private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(Elasticsearch.class);
	public Elasticsearch() {
	}

	@SuppressWarnings("rawtypes")
	public void pushToElasticsearch(ArrayList cpu, ArrayList memory,
			ArrayList network, ArrayList launch, JSONObject appPhone,
			long duration) throws IOException, ParseException {
		update(cpu, memory, network, launch, appPhone, duration);
	}

	/**
	 * Sniffing lets the client discover other cluster nodes beyond the given address. Any failure
	 * is wrapped in an IllegalStateException, so callers never get null, and the caller owns the
	 * returned client and must close it.
	 */
	public TransportClient connectES(String p_hostname, int p_port) {
		TransportClient client = null;
		try {
			Settings settings = Settings.builder()
					.put("client.transport.sniff", true).build();
			client = new TransportClient.Builder().settings(settings).build();
			client.addTransportAddress(new InetSocketTransportAddress(
					InetAddress.getByName(p_hostname), p_port));
			System.out.println("fbshbfhsa" + client);
			LOGGER.info("fbshbfhsa" + client);
			LOGGER.debug("fbshbfhsa" + client);
			return client;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("Error",e);
			throw new IllegalStateException("No Elasticsearch client for " + p_hostname + ":" + p_port, e);
		}
	}

	/**
	 * The list positions read below are preconditions: cpu needs entries 0 to 3 (details,
	 * averages, thread details, thread averages), and memory, network and launch each need entries
	 * 0 and 1. A shorter list throws IndexOutOfBoundsException, and an entry that is not a
	 * JSONObject where one is cast throws ClassCastException.
	 */
	@SuppressWarnings({ "unchecked", "unused", "static-access" })
	public IndexResponse update(ArrayList cpu, ArrayList memory,
			ArrayList network, ArrayList launch, JSONObject appPhone,
			long duration) throws IOException, ParseException {
		TransportClient client = connectES(hostname, port);

		// Converting JSON file into json object
		BufferedReader br = null;
		FileReader fr = null;
		try {
			// The relative path resolves against the process working directory, not the servlet
			// context.
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.error("Error",e3);
			throw e3;
		}
		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		// Lines are joined with no separator, which keeps valid JSON valid because line breaks are
		// only whitespace there. A read error is logged and swallowed, so parsing then runs on
		// whatever text was read.
		try (BufferedReader reader = br) {
			while ((current = br.readLine()) != null) {
				json = json + current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.error("Error",e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = (JSONObject) jp.parse(json);
		String usecasename = (String) jObj.get("usecaseanme");
		String l_indexName = "apk_schema3";
		String l_typeName = "apk_analyser3";
		JSONObject cpuavg = (JSONObject) cpu.get(1);
		JSONObject threadavg = (JSONObject) cpu.get(3);
		JSONObject memavg = (JSONObject) memory.get(1);
		JSONObject netavg = (JSONObject) network.get(1);
		JSONObject launchpages = (JSONObject) launch.get(1);
		JSONObject launchrun = (JSONObject) launch.get(0);
		// The use-case response time is the sum of the two page timings, for example page1 120 and
		// page2 80 give 200. A missing key returns null, and unboxing it throws
		// NullPointerException.
		Long usecase = ((Long) launchpages.get("page1") + (Long) launchpages
				.get("page2"));
		// Resulting shape: Application holds applicationName and runs; runs holds rundetails;
		// rundetails holds runid, the device fields and usecasedetail; usecasedetail holds
		// usecasename and the metric map usecasedetails.
		JSONObject parentdata = new JSONObject();
		JSONObject childdata = new JSONObject();
		JSONObject childrundata = new JSONObject();
		JSONObject childrundetails = new JSONObject();
		JSONObject childusecasedetail = new JSONObject();
		JSONObject childusecasedetail1 = new JSONObject();
		childusecasedetail.put("usecasename", usecasename);
		childusecasedetail.put("usecasedetails", childusecasedetail1);
		childdata.put("applicationName", jObj.get("packagename"));
		childdata.put("runs", childrundata);
		childrundata.put("rundetails", childrundetails);
		childrundetails.put("runid", launchrun.get("runid"));
		// These run fields are fixed constants and take nothing from the inputs.
		childrundetails.put("noofusecases", "1");
		childrundetails.put("deviceType", "Android");
		childrundetails.put("deviceName", "HTC");
		childrundetails.put("deviceOS", "6.0");
		childrundetails.put("appVersion", "1.1");
		childrundetails.put("isDebug", "true");
		childusecasedetail1.put("averagecpu", cpuavg.get("averagecpu"));
		childusecasedetail1.put("maxcpu", cpuavg.get("maxiamum"));
		childusecasedetail1.put("averagethread", threadavg.get("averagethread"));
		childusecasedetail1.put("maxthread", threadavg.get("maxiamumthread"));
		childusecasedetail1.put("averagememory", memavg.get("averagecpu"));
		childusecasedetail1.put("maxmemory", memavg.get("maxiamum"));
		childusecasedetail1.put("averagebattery", memavg.get("averagecpu"));
		childusecasedetail1.put("maxbattery", memavg.get("maxiamum"));
		childusecasedetail1.put("averagerx", netavg.get("averagerx"));
		childusecasedetail1.put("averagetx", netavg.get("averagetx"));
		childusecasedetail1.put("maximumrx", netavg.get("maxrx"));
		childusecasedetail1.put("maximumtx", netavg.get("maxtx"));
		childusecasedetail1.put("cpudetails", cpu.get(0));
		childusecasedetail1.put("threaddetails", cpu.get(2));
		childusecasedetail1.put("memorydetails", memory.get(0));
		childusecasedetail1.put("networkdetails", network.get(0));
		childusecasedetail1.put("batterydetails", memory.get(0));
		childusecasedetail1.put("pagewisedetails", launchpages);
		childusecasedetail1.put("usecaseresponsetime", usecase);
		childusecasedetail1.put("appPhone", appPhone);
		childusecasedetail1.put("totalduration", duration);
		childrundetails.put("usecasedetail", childusecasedetail);
		parentdata.put("Application", childdata);

		// No document id is given, so Elasticsearch assigns one and each call adds a new document
		// rather than replacing an earlier one.
		IndexResponse result =
				doIndex(client, l_indexName, l_typeName, parentdata);
		client.close();
		return result;
	}
	/**
	 * A match-all query from offset 0 with size 1000, so at most 1000 hits come back. The client
	 * is closed before the file work because the response is already held in memory.
	 */
	public SearchResponse searchES() throws IOException
	{
		
		SearchResponse p_response=null;
		TransportClient client = connectES(hostname, port);
		String l_indexName = "apk_schema3";
		String l_typeName = "apk_analyser3";
		p_response=client
				.prepareSearch(l_indexName)
				.setTypes(l_typeName)
				.setQuery(QueryBuilders.matchAllQuery())
				.setFrom(0).setSize(1000).execute().actionGet();
		client.close();
		System.out.println("writing to mobile json");
		LOGGER.info("writing to mobile json");
		LOGGER.debug("writing to mobile json");
		//Accessing Json file
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.error("Error",e3);
			throw e3;
		}
		br = new BufferedReader(fr);
		String current = "";
		String json = "";
		// Reading from JSON file
		try (BufferedReader reader = br) {
			while ((current = br.readLine()) != null) {
				json = json + current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.error("Error",e2);
		}
		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		try {
			// A parse failure is rethrown unchecked, since this method declares only IOException.
			jObj = (JSONObject) jp.parse(json);
		} catch (org.json.simple.parser.ParseException e) {
			e.printStackTrace();
			LOGGER.error("Error",e);
			throw new IllegalStateException(e);
		}
		try (FileWriter file =
				new FileWriter(jObj.get("rootFolder") + File.separator + "NFTmobile" + File.separator + "mobile.json")) {
		file.write(p_response.toString());
		file.flush();
		}
		return p_response;
		
	}
	/**
	 * actionGet blocks until the cluster answers, so the returned response is already complete.
	 */
	public static IndexResponse doIndex(Client client, String index,
			String type, Map<String, String> data) {
		return client.prepareIndex(index, type).setSource(data).execute()
				.actionGet();
	}
}
