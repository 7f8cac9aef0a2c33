/*
 * Runs one queued Android app test request from start to finish. main asks doPrerequisites for the
 * oldest request row whose status is Started and marks it InProgress. It then loads credentials
 * and installs the APK with adb, using the request JSON; the package name, launch activity and
 * folder from that JSON are kept in static fields for later steps. If the install works, it writes
 * a result file and starts the Charles capture, records launch and crawler metrics through
 * MobileClinic, and drives the app with an Appium session and Crawler. It then stops the capture,
 * copies the request folder with xcopy, marks the row Completed, stops metrics and uninstalls. If
 * the install fails, it marks the row Error and writes a failure result file.
 */
package com.melnodex.entrypoint;

import com.melnodex.db.DBConnection;
import com.melnodex.metrics.Charles;
import com.melnodex.metrics.launchtime;

import io.appium.java_client.android.AndroidDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Static fields carry request data that the static main and the instance methods share. The
 * instance fields hold the database and Appium handles that each step reuses.
 */
public class EntryPoint{
	
	/**
	 * Created by setUp and used by teardown, so teardown must follow a successful setUp, or driver
	 * is still null.
	 */
	AndroidDriver<WebElement> driver;
	
//user name for file transfer
	public static String UserName = "Provide UserName";
	/**
	 * Replaced, along with UserName, by getCredentials when UserCerdential.json exists in the
	 * request folder; otherwise these placeholder values stay.
	 */
	public static String Password = "Provide Password";
	/**
	 * Filled by installApp from packageName and LaunchActivity in the request JSON. setUp, the
	 * metrics steps and uninstallApp read them, so they stay null until an install attempt has
	 * parsed that file.
	 */
	public static String applicationPackage = null;
	public static String launchActivity = null;
	/**
	 * Set by installApp from FolderPath and written as rootFolder into tempfiles.json for both
	 * metric phases.
	 */
	public static String rootFolder =null;
	/**
	 * Set by installApp only when adb reports success or failure. It stays null when adb output
	 * had neither word or installApp threw, and main then fills it itself.
	 */
	public static JSONObject initialRequestJson=null;
	/**
	 * Reassigned by every database method and closed in that method's finally block, so each
	 * connection serves a single statement.
	 */
	public  Connection connection=null; 
	public DBConnection db=new DBConnection();
	public   PreparedStatement preparedStatement =null;
	ResultSet rs = null;
	/**
	 * Set once in main from the chosen row. The status updates and every <requestId>_result.json
	 * file name depend on it.
	 */
	public static String requestId=null;
	/**Logger object created for this class*/
	  private static final Logger LOGGER=Logger.getLogger(EntryPoint.class);
	  private PropertyLoader pLoader = PropertyLoader.getInstance();
	
	public static void main(String[] args) throws Exception {
	
		// Logging must be configured before the first LOGGER call. The file name is resolved
		// against the working directory.
		PropertyConfigurator.configure("log4j.properties");
	    LOGGER.info("Entry Point Info");

		long timeStart=System.currentTimeMillis();
		EntryPoint mainStart = new EntryPoint();
		JSONObject jObj = mainStart.doPrerequisites();
		// doPrerequisites gives a null RequestId when no row is Started or the query failed. The
		// run then ends without changing any status.
		if(jObj.get("RequestId")==null)
			return;
		// Example: FolderPath "in" and Filename "r.json" give "in" + separator + "r.json".
		String requestFileName=jObj.get("FolderPath")+File.separator+jObj.get("Filename");
		requestId=(jObj.get("RequestId")).toString();
	
		// Once the row is InProgress, a later doPrerequisites call will not pick it again, because
		// that call selects only Started rows.
		mainStart.changeStatusInprogress();
        // The credentials file sits in the request folder. If it is absent, the default UserName
        // and Password stay.
        mainStart.getCredentials(jObj.get("FolderPath")+File.separator+"UserCerdential.json");
		
		
		
		
		Boolean apkInstall=mainStart.installApp(requestFileName);
		LOGGER.debug("Entry point debug");

		// true only when installApp found "success" in the adb output.
		if(apkInstall)
		{
			
			    System.out.println("sAPK installation Success");
			    LOGGER.info("sAPK installation Success");
			    LOGGER.debug("sAPK installation Success");

				JSONObject root=new JSONObject();
				root.put("passfail", initialRequestJson.get("passfail"));
				root.put("messsage", initialRequestJson.get("message"));
				root.put("RequestId", initialRequestJson.get("RequestId"));
				root.put("RequestUrl", initialRequestJson.get("RequestUrl"));
				// Written as <requestId>_result.json in the request folder. uninstallApp later
				// reads this same file, and the metrics error paths overwrite it with a failure
				// result.
				FileWriter fw=new FileWriter(new File(jObj.get("FolderPath")+File.separator+requestId+"_result.json"));
				fw.write(root.toJSONString());
				fw.flush();
				fw.close();
				// The capture is started and given charlesLoadTime milliseconds from the
				// properties to come up before it is connected. A non-numeric value makes
				// parseLong throw and ends main.
				Charles.startCharles();
				Thread.sleep(Long.parseLong(PropertyLoader.getInstance().charlesLoadTime));
				Charles.Startconnection();
				// Returns the MobileClinic even when metrics failed, so
				// stopLaunchAndCrawlerMetrics still has an object to stop.
				MobileClinic mobileclinic = mainStart.startLaunchAndCrawlerMetrics(mainStart);
				mainStart.sleepForTime();
				// The finally stops the capture even if setUp or teardown throws. The exception
				// still leaves main, which skips the copy, the status update and the uninstall.
				try {
				mainStart.setUp();
			    mainStart.teardown();
				} finally {
				System.out.println("killing charles");
				LOGGER.info("killing charles");
				LOGGER.debug("killing charles");
				Charles.Stopconnection();
			    Charles.stopCharles();
				}
				try {
					System.out.println("&&&&&&&&&&&&&&&&&Copying To Tomcat&&&&&&&&&&&&&&&&&&&&");
					LOGGER.info("&&&&&&&&&&&&&&&&&Copying To Tomcat&&&&&&&&&&&&&&&&&&&&");
					LOGGER.debug("&&&&&&&&&&&&&&&&&Copying To Tomcat&&&&&&&&&&&&&&&&&&&&");
					System.out.println("cmd /c start /B /wait xcopy /E /Y \""+initialRequestJson.get("FolderPath")+"\\"+initialRequestJson.get("RequestId")+"\" \""+initialRequestJson.get("FinalPath")+"\\"+initialRequestJson.get("RequestId")+"\\\"" + " & exit");
					LOGGER.info("cmd /c start /B /wait xcopy /E /Y \""+initialRequestJson.get("FolderPath")+"\\"+initialRequestJson.get("RequestId")+"\" \""+initialRequestJson.get("FinalPath")+"\\"+initialRequestJson.get("RequestId")+"\\\"" + " & exit");
					LOGGER.debug("cmd /c start /B /wait xcopy /E /Y \""+initialRequestJson.get("FolderPath")+"\\"+initialRequestJson.get("RequestId")+"\" \""+initialRequestJson.get("FinalPath")+"\\"+initialRequestJson.get("RequestId")+"\\\"" + " & exit");

					// Copies the request folder into FinalPath with xcopy /E (subfolders) and /Y
					// (no overwrite prompt), sharing this console, and waits for it. Only
					// IOException is caught, so an interrupt while waiting leaves main.
					Process process = new ProcessBuilder("xcopy", "/E", "/Y",
							String.valueOf(initialRequestJson.get("FolderPath")),
							initialRequestJson.get("FinalPath") + File.separator)
							.inheritIO()
							.start();
					process.waitFor();

				}
				catch (IOException e) {
				e.printStackTrace();
			    LOGGER.error("Entry Point Error",e);
				}
				// Completed is written only if no step already set Error, because of the
				// status<>Error condition.
				mainStart.changeStatusComplete();
				// Metrics are stopped with the elapsed time of the whole run, measured from
				// timeStart.
				mainStart.stopLaunchAndCrawlerMetrics(mobileclinic, timeStart);
		    	// Integer division truncates, so 95,400 ms prints 95 Seconds.
		    	System.out.println("Time Taken For Test To Complete:"+((System.currentTimeMillis()-timeStart)/1000)+" Seconds");
		    	LOGGER.info("Time Taken For Test To Complete:"+((System.currentTimeMillis()-timeStart)/1000)+" Seconds");
		    	LOGGER.debug("Time Taken For Test To Complete:"+((System.currentTimeMillis()-timeStart)/1000)+" Seconds");
				// Runs last, because it needs the result file written above.
				mainStart.uninstallApp(jObj);
		
		}
			else
				{
				
				// When initialRequestJson is null, the request info from the database row becomes
				// the result, marked as an APK installation failure.
				if(initialRequestJson==null)
				{
					System.out.println("New Error");
					LOGGER.info("New Error");
					LOGGER.debug("New Error");
					initialRequestJson=jObj;
					jObj.put("RequestUrl", "NA");
					jObj.put("passfail", "failure");
					jObj.put("message", "APK installation Failed");
				}
				mainStart.changeStatusError();
				JSONObject root=new JSONObject();
				root.put("passfail", initialRequestJson.get("passfail"));
				root.put("messsage", initialRequestJson.get("message"));
				root.put("RequestId", initialRequestJson.get("RequestId"));
				root.put("RequestUrl", initialRequestJson.get("RequestUrl"));
				FileWriter fw=new FileWriter(new File(jObj.get("FolderPath")+File.separator+ requestId+"_result.json"));
				fw.write(root.toJSONString());
				fw.flush();
				fw.close();
				LOGGER.info("APK installation Failed");
				LOGGER.debug("APK installation Failed");
				System.out.println("APK installation Failed");
				}
		
	}
	/**
	 * Concatenates the lines without separators, which JSON tolerates, then parses the text. A
	 * missing Username or Password key sets that field to null. Read or parse errors are only
	 * logged and leave both fields unchanged.
	 */
	private void getCredentials(String path) {
		String current ="";
		String json="";
		BufferedReader br = null;
		FileReader fr = null;
		try
		{
			File credential = new File(path);
			if (credential.exists()){
			fr = new FileReader(new File(path));
			br = new BufferedReader(fr);
			current ="";
			json="";
			while ((current = br.readLine()) != null) {
		    	json=json+current;
		    }
			br.close();
			JSONParser jp = new JSONParser();
			JSONObject jObj= (JSONObject) jp.parse(json);
			UserName = (String)jObj.get("Username");
			Password = (String)jObj.get("Password");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LOGGER.error("Error :",e);
		}
	}
	/**
	 * SQL errors are only logged, so the run continues even if the row was never marked
	 * InProgress.
	 */
	private void changeStatusInprogress()
	{
		connection = db.getConnection();
		try
		{
			
			preparedStatement = connection.prepareStatement("update srrequesttable sr set status=? where sr.srRequestId=?");
			preparedStatement.setString(1, "InProgress");
			preparedStatement.setString(2, requestId);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
		    e.printStackTrace();
		    LOGGER.error(" Error",e);

		  } 
		finally {
		    try {
		      connection.close();
		    } catch (SQLException e) {
		      e.printStackTrace();
		      LOGGER.error("Db Connection Close Error",e);

		    }
		  }
	}
	private void changeStatusComplete()
	{
		connection = db.getConnection();
		try
		{
			
			// The third parameter keeps an Error set earlier in this run from being replaced by
			// Completed.
			preparedStatement = connection.prepareStatement("update srrequesttable sr set status=? where sr.srRequestId=? and sr.status<>?");
			preparedStatement.setString(1, "Completed");
			preparedStatement.setString(2, requestId);
			preparedStatement.setString(3, "Error");
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error(" Error",e);
		    e.printStackTrace();
		  } finally {
			    try {
			      connection.close();
			    } catch (SQLException e) {
			    	LOGGER.error("Db Connection Close Error",e);

			      e.printStackTrace();
			    }
			  }
	}
	/**
	 * Sets Error unconditionally. It is called from main, startLaunchAndCrawlerMetrics and
	 * launchmetrics.
	 */
	private void changeStatusError()
	{
		connection = db.getConnection();
		try
		{
			
			preparedStatement = connection.prepareStatement("update srrequesttable sr set status=? where sr.srRequestId=?");
			preparedStatement.setString(1, "Error");
			preparedStatement.setString(2, requestId);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
		    e.printStackTrace();
		    LOGGER.error(" Error",e);

		  } finally {
			    try {
			      connection.close();
			    } catch (SQLException e) {
			      e.printStackTrace();
			      LOGGER.error("Db Connection Close Error",e);

			    }
			  }
	}
	/**
	 * Selects the oldest Started row by created_date; limit 1 means the loop runs at most once.
	 * The local requestId hides the static field, so this method only fills the returned map.
	 */
	private JSONObject doPrerequisites() {
		LOGGER.info("Entry Point Do pre requisites Info");
		connection = db.getConnection();
		String path=null;
		String fileName=null;
		String requestId=null;
		JSONObject jobj = new JSONObject();

		try {
			preparedStatement = connection.prepareStatement("select  sr.srRequestId, sr.srReqPath, sr.fileName from srrequesttable sr where sr.status=? order by sr.created_date asc limit 1");
			preparedStatement.setString(1, "Started");
			rs = preparedStatement.executeQuery();
			
			 while (rs.next()) {
			
				 LOGGER.info(rs.getString("srReqPath"));
				 LOGGER.debug(rs.getString("srReqPath"));

			      System.out.println(rs.getString("srReqPath"));
			      
			      LOGGER.info(rs.getString("fileName"));
			      LOGGER.debug(rs.getString("fileName"));
			      System.out.println(rs.getString("fileName"));
			      requestId=rs.getString("srRequestId");
			      path=rs.getString("srReqPath");
			      fileName=rs.getString("fileName");

			    }
			  // With no matching row, all three keys get null values. On SQLException these puts
			  // are skipped and the map stays empty. main reads both cases as a null RequestId.
			  jobj.put("RequestId", requestId);
			  jobj.put("FolderPath", path);
			  jobj.put("Filename", fileName);
			  
			 
		} 
		catch (SQLException e) {
		    e.printStackTrace();
		    LOGGER.error(" Error",e);

		  } finally {
			    try {
			      connection.close();
			    } catch (SQLException e) {
			      e.printStackTrace();
			      LOGGER.error("Db Connection Close Error",e);

			    }
			  }
		return jobj;
	}
	/**
	 * Reads and parses the result file first. If the file is missing or not valid JSON, the catch
	 * returns false and adb uninstall never runs. The uninstall output goes to apkuninstall.txt in
	 * the working directory.
	 */
	private Boolean uninstallApp(JSONObject requestInfo) {
		System.out.println("Uninstalling App");
		LOGGER.info("Uninstalling App");
		LOGGER.debug("Uninstalling App");

		BufferedReader br = null;
		FileReader fr = null;

		try {
		fr = new FileReader(new File(requestInfo.get("FolderPath")+File.separator+requestId+"_result.json"));
		br = new BufferedReader(fr);
		String current ="";
		String json="";
		 while ((current = br.readLine()) != null) {
		    	json=json+current;
		    }
		 	br.close();
		    JSONParser jp = new JSONParser();
			JSONObject jObj= (JSONObject) jp.parse(json);
			System.out.println("--------------------------Running NFT SAST Analyser-----------------------");
			LOGGER.info("--------------------------Running NFT SAST Analyser-----------------------");
			LOGGER.debug("--------------------------Running NFT SAST Analyser-----------------------");

			Process p = new ProcessBuilder("adb", "uninstall", String.valueOf(applicationPackage))
					.redirectOutput(new File("apkuninstall.txt"))
					.redirectError(ProcessBuilder.Redirect.INHERIT)
					.start();
			p.waitFor();
			return true;
		   } catch (Exception e) {
			   System.out.println("error in uninstalling app");
			   LOGGER.info("error in uninstalling app");
			   LOGGER.debug("error in uninstalling app");
			   e.printStackTrace();
				LOGGER.error("error in uninstalling app",e);
			   return false;
		   }
		
	}
	/**
	 * Reads the request JSON, stores packageName, LaunchActivity and FolderPath in the static
	 * fields, and then runs adb install. A missing key makes toString throw before adb runs, and
	 * the catch returns false.
	 */
	private Boolean installApp(String requestFile) {
		String current ="";
		String json="";
		BufferedReader br = null;
		FileReader fr = null;
		try
		{
			fr = new FileReader(new File(requestFile));
			br = new BufferedReader(fr);
			current ="";
			json="";
			while ((current = br.readLine()) != null) {
		    	json=json+current;
		    }
		    br.close();

		//creating JSONParser object
		JSONParser jp = new JSONParser();
		//creating json object
		JSONObject jObj= (JSONObject) jp.parse(json);
		System.out.println("--------------------------Running NFT SAST Analyser-----------------------");
		LOGGER.info("--------------------------Running NFT SAST Analyser-----------------------");
		LOGGER.debug("--------------------------Running NFT SAST Analyser-----------------------");
		System.out.println(jObj.get("FolderPath")+"\\"+jObj.get("APKFileName"));
		LOGGER.info(jObj.get("FolderPath")+"\\"+jObj.get("APKFileName"));
		LOGGER.debug(jObj.get("FolderPath")+"\\"+jObj.get("APKFileName"));

		EntryPoint.rootFolder=jObj.get("FolderPath").toString();
		applicationPackage=jObj.get("packageName").toString();
		launchActivity=jObj.get("LaunchActivity").toString();
		// stdout goes to apkinstall.txt in the working directory, overwritten each run, and stderr
		// goes to this console. waitFor blocks until adb exits.
		Process p = new ProcessBuilder("adb", "install", jObj.get("FolderPath")+File.separator+jObj.get("APKFileName"))
				.redirectOutput(new File("apkinstall.txt"))
				.redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();
		p.waitFor();
		
		// keep only the adb lines reporting the install result
		fr = new FileReader(new File("apkinstall.txt"));
		br = new BufferedReader(fr);
		current ="";
		json="";
		while ((current = br.readLine()) != null) {
			if (current.toLowerCase().contains("failure")||current.toLowerCase().contains("success"))
			{
		    	json=json+current.trim();
		    }
		}
		br.close();
		// Matching ignores case, and success is tested first, so output containing both words
		// counts as installed. Example: the lines "Performing Streamed Install" and "Success"
		// leave json as "Success" and return true. With neither word, false is returned and
		// initialRequestJson is left unchanged.
		if(json.toLowerCase().contains("success"))
			{
			
				jObj.put("RequestUrl", "NA");
				jObj.put("passfail", "success");
				jObj.put("message", "NA");
				initialRequestJson=jObj;
				return true;
			}
		else if(json.toLowerCase().contains("failure"))
		{
			// The joined failure lines become the message in the result file.
			jObj.put("RequestUrl", "NA");
			jObj.put("passfail", "failure");
			jObj.put("message", json);
			initialRequestJson=jObj;
			return false;
		}
		else
			return false;
		
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		    LOGGER.error("Error",e);

		}
		return false;
	}
	/**
	 * Errors are logged only, so main still prints the timing and uninstalls.
	 */
	private void stopLaunchAndCrawlerMetrics(MobileClinic mobileclinic,long timeStart)
	{
		try {
			mobileclinic.stopMetrics(System.currentTimeMillis()-timeStart,true);
		} catch (IOException | InterruptedException | ParseException e) {
			System.out.println("Exception In Stopping Metrics");
			LOGGER.info("Exception In Stopping Metrics");
			LOGGER.debug("Exception In Stopping Metrics");
			e.printStackTrace();
			LOGGER.error("Exception In Stopping Metrics",e);

		}	
	}
	/**
	 * Runs launchmetrics first and then starts crawler metrics with mode "c". On any exception it
	 * marks the row Error and replaces the result file with a "crawler failed" result.
	 */
	private MobileClinic startLaunchAndCrawlerMetrics(EntryPoint mainStart)
	{
		MobileClinic mobileclinic=new MobileClinic();
		try {
			
			mainStart.launchmetrics(mainStart, mobileclinic);
		
			JSONObject temp=new JSONObject();
			temp.put("usecaseanme","App-Navigation");
			temp.put("packagename",applicationPackage);
			temp.put("firstActivity",launchActivity);
			temp.put("rootFolder",rootFolder);
			Long duration1=0L,duration2=0L,duration3=0L;
			// The three zero Long values cannot be changed by the callee, because Long is
			// immutable and Java passes references by value.
			launchtime.launchtimeparsing(duration1,duration2,duration3,temp);
			// tempfiles.json in the working directory is replaced with the App-Navigation
			// settings, in place of the App-Launch content from launchmetrics, before crawler
			// metrics start.
			File f = new File("tempfiles.json");
			if (f.exists()) {
				System.out.println("yes exists");
				LOGGER.info("yes exists");
				LOGGER.debug("yes exists");
				f.delete();
			}
			FileWriter testfiles = new FileWriter(f);
			testfiles.write(temp.toJSONString());
			testfiles.flush();
			testfiles.close();
			mobileclinic.startMetrics(applicationPackage,true,"c");
		} catch (Exception e) {
			System.out.println("Error in Crawler Metrics");
			mainStart.changeStatusError();

			try {
				FileWriter fw=new FileWriter(new File(initialRequestJson.get("FolderPath")+File.separator+ requestId +"_result.json"));
				JSONObject jObj = new JSONObject();
				jObj.put("RequestId",initialRequestJson.get("RequestId"));
				jObj.put("RequestUrl", "NA");
				jObj.put("passfail", "failure");
				jObj.put("messsage", "crawler failed");
				fw.write(jObj.toJSONString());
				fw.flush();
				fw.close();
				e.printStackTrace();
				LOGGER.error("Error in Crawler Metrics",e);

			} catch (IOException e1) {
			
				e1.printStackTrace();
				LOGGER.error("Error in Crawler Metrics",e1);

			}
				
		}
		return mobileclinic;
	}
	/**
	 * Waits a fixed 2000 ms. An interruption is logged and swallowed.
	 */
	public void sleepForTime() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			LOGGER.error("Interrupted",e);

		}
	}

	/**
	 * appPackage and appActivity come from the static fields, so installApp must have succeeded
	 * first.
	 */
	public void setUp() throws MalformedURLException, InterruptedException {
		 
		// Set the desired capabilities
		DesiredCapabilities capabilities = new DesiredCapabilities();
		capabilities.setCapability("BROWSER_NAME", "Android");
		capabilities.setCapability("VERSION", "6.0");
		capabilities.setCapability("deviceName","FA54HYN08296");
		 
		capabilities.setCapability("platformName", "Android");
		
		capabilities.setCapability("appPackage", applicationPackage);
		capabilities.setCapability("appActivity", launchActivity);
		
	
		// Connects to an Appium server on the local host at port 4723. If the server is
		// unreachable, this throws, and main's finally still stops the capture.
		driver = new AndroidDriver(new URL("http://127.0.0.1:4723/wd/hub"), capabilities );
		// Two calls wait 4 seconds in all before crawling starts.
		sleepForTime();
		sleepForTime();
		startCrawling(driver);
		
	}
 
	private void startCrawling(AndroidDriver<WebElement> driver) {
		Crawler crawler = new Crawler();
		crawler.prestart(driver);
		
	}

	/**
	 * Closes the app and ends the session. driver must come from a successful setUp.
	 */
	public void teardown() {
		driver.closeApp();
		driver.quit();
	}
	
	/**
	 * Writes the App-Launch settings to tempfiles.json, starts metrics with mode "l", and measures
	 * the launch through launchtime. It then waits launchwaittime milliseconds and stops metrics
	 * with the time elapsed since start.
	 */
	public launchtime launchmetrics(EntryPoint entryPoint, MobileClinic mobileclinic) throws IOException {
		JSONObject temp=new JSONObject();
		temp.put("usecaseanme","App-Launch");
		temp.put("packagename",applicationPackage);
		temp.put("firstActivity",launchActivity);
		temp.put("rootFolder",rootFolder);
		File f = new File("tempfiles.json");
		launchtime launch = null;
		try {
			FileWriter testfiles = new FileWriter(f);
			testfiles.write(temp.toJSONString());
			testfiles.flush();
			testfiles.close();
			
			mobileclinic.startMetrics(applicationPackage,true,"l");
			long start=System.currentTimeMillis();
			launch = new launchtime();
			launch.launchtimes();
			Long duration1=0L,duration2=0L,duration3=0L; 
			launchtime.launchtimeparsing(duration1,duration2,duration3,temp);
			Thread.sleep(Long.parseLong(PropertyLoader.getInstance().launchwaittime));
			mobileclinic.stopMetrics(System.currentTimeMillis()-start,true);
			
		} catch (IOException | InterruptedException | ParseException e) {
			System.out.println("Error in Launch Metrics");
			// A fresh EntryPoint works for the status update because requestId is static. If
			// writing the failure file throws IOException, the exception leaves this method, and
			// startLaunchAndCrawlerMetrics' catch then overwrites the file with "crawler failed".
			EntryPoint mainStart= new EntryPoint();
			mainStart.changeStatusError();
			LOGGER.info("Error in Launch Metrics");
			LOGGER.debug("Error in Launch Metrics");

			FileWriter fw=new FileWriter(new File(initialRequestJson.get("FolderPath")+File.separator+ requestId +"_result.json"));
			JSONObject jObj = new JSONObject();
			jObj.put("RequestId",initialRequestJson.get("RequestId"));
			jObj.put("RequestUrl", "NA");
			jObj.put("passfail", "failure");
			jObj.put("messsage", "launch failed");
			fw.write(jObj.toJSONString());
			fw.flush();
			fw.close();
			e.printStackTrace();
			LOGGER.error("error stack launch metrics",e);

		}
		// null if an exception came before the launchtime constructor ran.
		return launch;

	}
	
}
