/*
 * Starts CPU, memory, network and thread collectors (plus video when overall is set) on daemon
 * threads after resolving the package's uid, then stops them and, when a report is wanted, builds
 * it. Report building copies the template with xcopy, parses the metric files named in
 * tempfiles.json, writes individual.json, pushes to Elasticsearch and searches after a configured
 * wait. It then extends the request's _result.json with the request id and URL and copies the
 * request folder to its final path. startMetrics must run before stopMetrics, which reads the
 * collectors, overall flag, mode string and uid it stores; paths come from EntryPoint and
 * PropertyLoader.
 */
package com.melnodex.entrypoint;

import com.melnodex.elasticsearch.Elasticsearch;
import com.melnodex.metrics.AppPhoneInfoMetrics;
import com.melnodex.metrics.CpuMetrics;
import com.melnodex.metrics.MemoryMetrics;
import com.melnodex.metrics.NetworkMetrics;
import com.melnodex.metrics.SASTMetrics;
import com.melnodex.metrics.ThreadMetrics;
import com.melnodex.metrics.VideoMetrics;
import com.melnodex.parsers.AppPhoneInfoParser;
import com.melnodex.parsers.CpuParser;
import com.melnodex.parsers.IndividualMetricParser;
import com.melnodex.parsers.Launchtimeparser;
import com.melnodex.parsers.MemoryParser;
import com.melnodex.parsers.NetworkParser;
import com.melnodex.parsers.UIDParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MobileClinic {

	/**
	 * Uid resolved by UIDParser in startMetrics; reportWork hands it to NetworkParser and
	 * IndividualMetricParser, so reportWork needs startMetrics to have run first.
	 */
	String Extracteduid;
	/**
	 * Boxed flag set only by startMetrics; stopMetrics unboxes it, so calling stopMetrics first
	 * fails, and it also decides whether videoData was created.
	 */
	Boolean overall;

	VideoMetrics videoData;
	CpuMetrics cpuData;
	MemoryMetrics memoryData;
	NetworkMetrics networkData;
	ThreadMetrics threadData;

	/**
	 * Mode string handed to VideoMetrics; stopMetrics compares it with "c", so it must be non-null
	 * by then.
	 */
	String LaunchCrawl ;
	
	private static final Logger LOGGER = Logger.getLogger(MobileClinic.class);
	
	/* Start the CPU, memory, network and thread metrics, plus video when overall is set */
	public void startMetrics(String applicationPackage, boolean overall, String LaunchOrCrawl) throws ParseException, IOException, InterruptedException{

		// Both values are kept in fields because stopMetrics reads them later.
		this.overall = overall;
		LaunchCrawl = LaunchOrCrawl;
		UIDParser uid = new UIDParser();
		Extracteduid = uid.dumpPackageDetails(applicationPackage);

		cpuData = new CpuMetrics(overall);
		// The flag is set true before the thread is created; stopMetrics clears it later through
		// setStart(false).
		cpuData.setStart(true);
		Thread cpuThread = new Thread(cpuData);
		// Daemon threads do not keep the JVM alive if the program exits without calling
		// stopMetrics.
		cpuThread.setDaemon(true);

		memoryData = new MemoryMetrics(overall);
		memoryData.setStart(true);
		Thread memoryThread = new Thread(memoryData);
		memoryThread.setDaemon(true);

		networkData = new NetworkMetrics(overall);
		networkData.setStart(true);
		Thread networkThread = new Thread(networkData);
		networkThread.setDaemon(true);

		threadData = new ThreadMetrics(overall);
		threadData.setStart(true);
		Thread threadThread = new Thread(threadData);
		threadThread.setDaemon(true);

		// Threads start only after every collector is built, so if a later constructor throws,
		// none of them is running.
		cpuThread.start();
		memoryThread.start();
		networkThread.start();
		threadThread.start();

		// Video capture runs only in overall mode and receives LaunchOrCrawl rather than the
		// overall flag.
		if(this.overall){	
		videoData = new VideoMetrics(LaunchOrCrawl);
		videoData.setStart(true);
		Thread videoThread = new Thread(videoData);
		videoThread.setDaemon(true);
		videoThread.start();
		}
	}
	
	/* stop all the metrics & pull the video from the device */
	 @SuppressWarnings("unchecked")
	public void stopMetrics(long time,boolean needReport) throws IOException, InterruptedException, ParseException{

		// Clearing the flags does not join the threads; the method carries on at once.
		cpuData.setStart(false);
		memoryData.setStart(false);
		networkData.setStart(false);
		threadData.setStart(false);

		// Uses the overall value stored by startMetrics, so videoData is touched only when it
		// exists; the last video file is pulled after capture stops.
		if(overall){
		videoData.setStart(false);
		videoData.lastVideoFilePull();
		}
			
		// Without needReport the method ends here, and no report, result JSON or copy is produced.
		if(needReport){
			// copy the report template into the root folder
			System.out.println("Copying Template");
			LOGGER.info("Copying Template");
			LOGGER.debug("Copying Template");
			
			// The template step runs first because it creates rootFolder/NFTmobile, which
			// reportWork writes individual.json into.
			moveMobileTemplate(PropertyLoader.getInstance().templatelocation,EntryPoint.rootFolder);
			reportWork(time);

			// The existing _result.json is read and extended before the FileWriter below opens it,
			// because opening truncates the file; swapping these steps would make createJSON read
			// an empty file.
			JSONObject jObj = createJSON();

			FileWriter fw = new FileWriter(new File(EntryPoint.initialRequestJson.get("FolderPath")+File.separator+EntryPoint.initialRequestJson.get("RequestId")+"_result.json"));
			fw.write(jObj.toString());
			fw.flush();
			fw.close();
			
			
				
			// In mode "c" this only logs; nothing else differs.
			if(LaunchCrawl.equals("c")){
				System.out.println(	"Stopping Charles..."				);
				LOGGER.info("Stopping Charles...");
				LOGGER.debug("Stopping Charles...");
			
			}			

			// copy the work folder to the final path
			System.out.println("&&&&&&&&&&&&&&&&&Copying To Tomcat&&&&&&&&&&&&&&&&&&&&"); 
			LOGGER.info("&&&&&&&&&&&&&&&&&Copying To Tomcat&&&&&&&&&&&&&&&&&&&&");
			LOGGER.debug("&&&&&&&&&&&&&&&&&Copying To Tomcat&&&&&&&&&&&&&&&&&&&&");
			System.out.println( "cmd /c start /B /wait xcopy /E /Y \""+EntryPoint.initialRequestJson.get("FolderPath")+"\\"+EntryPoint.initialRequestJson.get("RequestId")+"\" \""+EntryPoint.initialRequestJson.get("FinalPath")+"\\"+EntryPoint.initialRequestJson.get("RequestId")+"\\\""+" & exit"  );
			LOGGER.info( "cmd /c start /B /wait xcopy /E /Y \""+EntryPoint.initialRequestJson.get("FolderPath")+"\\"+EntryPoint.initialRequestJson.get("RequestId")+"\" \""+EntryPoint.initialRequestJson.get("FinalPath")+"\\"+EntryPoint.initialRequestJson.get("RequestId")+"\\\""+" & exit"  );
			LOGGER.debug( "cmd /c start /B /wait xcopy /E /Y \""+EntryPoint.initialRequestJson.get("FolderPath")+"\\"+EntryPoint.initialRequestJson.get("RequestId")+"\" \""+EntryPoint.initialRequestJson.get("FinalPath")+"\\"+EntryPoint.initialRequestJson.get("RequestId")+"\\\""+" & exit"  );

			// Copies the whole FolderPath tree (/E, overwriting with /Y) into FinalPath with a
			// trailing separator, inheriting this process's console, and blocks until xcopy exits;
			// its exit code is not used.
			new ProcessBuilder("xcopy", "/E", "/Y", String.valueOf(EntryPoint.initialRequestJson.get("FolderPath")),
					EntryPoint.initialRequestJson.get("FinalPath") + File.separator).inheritIO().start().waitFor();
			
		}	
	}

	 
	 /* Builds the result JSON with the request id and the report URL */
	 @SuppressWarnings("unchecked")
	private JSONObject createJSON() throws IOException, ParseException{

		JSONObject jObj = null;
		BufferedReader br=null;
		FileReader fr=null;

		// The file must already exist; its lines are parsed as one JSON object, and a non-object
		// root fails the cast below with ClassCastException.
		fr = new FileReader(new File(EntryPoint.initialRequestJson.get("FolderPath")+File.separator+EntryPoint.initialRequestJson.get("RequestId")+"_result.json"));   //reads the file  
		br=new BufferedReader(fr);

		String current="";

		String json="";
		try {
		while((current=br.readLine())!=null)
		{

			// Lines are joined with no separator, which JSON tolerates since line breaks are only
			// whitespace between tokens.
			json+=current;
		} 
		} finally {
			br.close();
		}

		JSONParser jp = new JSONParser(); 
		jObj = (JSONObject) jp.parse(json);
		jObj.put("RequestId",EntryPoint.initialRequestJson.get("RequestId") );	
		// Example: qaurl "Q/" and RequestId "42" give "Q/42/NFTmobile/", so qaurl needs its own
		// trailing separator.
		jObj.put("RequestUrl",PropertyLoader.getInstance().qaurl + EntryPoint.initialRequestJson.get("RequestId") +"/NFTmobile/" );	
		
		return jObj;
	}

	 
	 /* Copies the report template into the NFTmobile folder under the root folder */
	private boolean moveMobileTemplate(String template, String rootFolder) throws IOException, InterruptedException {

		// mkdir makes this one level only and returns false if it already exists, which is
		// ignored; rootFolder itself must exist.
		File newFile = new File(rootFolder+File.separator + "NFTmobile");
		newFile.mkdir();

		System.out.println("xcopy /E /Y "+template+" "+rootFolder+"\\NFTmobile & exit");
		LOGGER.info("xcopy /E /Y "+template+" "+rootFolder+"\\NFTmobile & exit");
		if(LOGGER.isDebugEnabled())
		{LOGGER.debug("xcopy /E /Y "+template+" "+rootFolder+"\\NFTmobile & exit");}

		ProcessBuilder pb = new ProcessBuilder("xcopy", "/E", "/Y", template, rootFolder + File.separator + "NFTmobile" + File.separator);
		// Stderr is merged into stdout so one reader drains all xcopy output and the child cannot
		// stall on a full pipe.
		pb.redirectErrorStream(true);

		Process process = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

		while(true)
		{
			String line = br.readLine();
			if(line == null)
				break;
			System.out.println(line);
			LOGGER.info(line);
			
			
			if(LOGGER.isDebugEnabled())
			{LOGGER.debug(line);}
		}
		// Waited on only after the output reaches end of stream; the method returns true whenever
		// no exception is thrown, whatever the exit code.
		process.waitFor();
		LOGGER.info("Reports Successfully Copied");
		if(LOGGER.isDebugEnabled())
		{LOGGER.debug("Reports Successfully Copied");}
		
		return true;
	}

	 
	 /* Parses the collected metric files, writes the individual metrics and pushes the results to Elasticsearch */
	@SuppressWarnings("resource")
	public void reportWork(long time) throws ParseException, IOException {

		// Reads tempfiles.json from the working directory for rootFolder, usecaseanme and
		// packagename, parses the files they name, writes individual.json, runs SAST, pushes to
		// Elasticsearch, waits dbsearchtime milliseconds and then searches.
		IndividualMetricParser individualParser;
		BufferedReader br=null;
		ArrayList launch;
		String current="";
		String json="";
		JSONParser jp = new JSONParser();
		JSONObject jObj;
		
		System.out.println("---------------Starting Report Work-----------") ;
		LOGGER.info("---------------Starting Report Work-----------");
		LOGGER.debug("---------------Starting Report Work-----------");
		
		try {
			try {
				
				FileReader fr = new FileReader(new File("tempfiles.json"));
				br = new BufferedReader(fr);
				
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				
				LOGGER.error("Error --",e1);
				// Rethrown after logging; the outer IOException handler logs it again and
				// rethrows.
				throw e1;
			}

			// creating json object using tempfiles.json

			try (BufferedReader reader = br) {

				while((current=br.readLine())!=null)
				{
					json+=current;

				}

			} catch (IOException e2) {
				e2.printStackTrace();
				LOGGER.error("Error --",e2);
			}
			System.out.println("Waiting for batch file1 ..."+json);
			LOGGER.info("Waiting for batch file1 ..."+json);
			LOGGER.debug("Waiting for batch file1 ..."+json);
			
			jObj = null;
			try {
				// A top level that parses but is not an object fails the cast with
				// ClassCastException rather than ParseException.
				jObj = (JSONObject) jp.parse(json);
			} catch (ParseException e1) {
				e1.printStackTrace();
				LOGGER.error("Error --",e1);
				throw e1;
			}

			AppPhoneInfoMetrics.metricsStart();

			// Paths are rootFolder, a separator, then the use-case name glued to a fixed suffix:
			// rootFolder "R" and usecaseanme "login" give R\logincpu.txt on Windows.
			ArrayList cpu = CpuParser.parseCputoJSON(jObj.get("rootFolder")+File.separator+ jObj.get("usecaseanme")+"cpu.txt",jObj.get("packagename").toString());
			ArrayList memory = MemoryParser.parseMemorytoJSON(jObj.get("rootFolder")+File.separator+ jObj.get("usecaseanme")+"memory.txt",jObj.get("packagename").toString());
			// Network parsing receives the uid from startMetrics where CPU and memory receive the
			// package name.
			ArrayList network = NetworkParser.parseNetworkToJSON(jObj.get("rootFolder")+File.separator+ jObj.get("usecaseanme")+"Netstats.txt",Extracteduid);
			launch = Launchtimeparser.parselaunchtoJSON();
			JSONObject appPhone = AppPhoneInfoParser.parseAppPhoneInfo(jObj.get("rootFolder")+File.separator+ jObj.get("usecaseanme")+"phoneinfo.txt");

			System.out.println("before pushing to elastic search starting individual metrics collector");
			LOGGER.info("before pushing to elastic search starting individual metrics collector");
			LOGGER.debug("before pushing to elastic search starting individual metrics collector");

			// collects the individual metrics from the files under the root folder
			individualParser = new IndividualMetricParser(jObj.get("packagename").toString(),Extracteduid);
			JSONArray root = individualParser.listFilesForFolder(new File(jObj.get("rootFolder").toString()),"root");
			// Written under the NFTmobile folder that moveMobileTemplate created; without it
			// FileWriter throws FileNotFoundException.
			FileWriter file  = new FileWriter(jObj.get("rootFolder")+File.separator + "NFTmobile" + File.separator + "individual.json");
			file.write(root.toString());
			file.flush();
			file.close();
			try {
				// An interrupt during SAST is logged and swallowed, so reporting continues.
				SASTMetrics.startSast();
			} catch (InterruptedException e) {
				e.printStackTrace();
				LOGGER.error("Error --",e);
			}

			Elasticsearch elasticdb = new Elasticsearch();

			System.out.println(")()("+cpu+"&&"+memory+"%%"+network+"^^"+launch);
			LOGGER.info(")()("+cpu+"&&"+memory+"%%"+network+"^^"+launch);
			LOGGER.debug(")()("+cpu+"&&"+memory+"%%"+network+"^^"+launch);
			
			elasticdb.pushToElasticsearch(cpu, memory, network, launch,appPhone,time);

			try {
				// dbsearchtime is parsed as milliseconds; a missing or non-numeric value throws
				// NumberFormatException, which is logged, and searchES then runs with no wait.
				Thread.sleep(Long.parseLong(PropertyLoader.getInstance().dbsearchtime));
			} catch (NumberFormatException e) {
				LOGGER.error("Error --",e);
				e.printStackTrace();
			} catch (InterruptedException e) {
				LOGGER.error("Error --",e);
				e.printStackTrace();
			}

			elasticdb.searchES();
			
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.error("Error --",e);
			// IO failures from any step above are logged and rethrown to stopMetrics.
			throw e;
		}
	}
}
