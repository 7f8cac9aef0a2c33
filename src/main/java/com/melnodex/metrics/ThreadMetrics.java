/*
 * Samples per-thread CPU usage on an Android device by running adb shell top over and over and
 * appending each snapshot to a text file. The constructor flag picks how the output path is built.
 * One way reads it from tempfiles.json as one file per use case. The other reads timelyfiles.json
 * and puts a ThreadStats.txt inside a per-widget directory it creates. Call setStart(true) before
 * run starts, then call setStart(false) from another thread to end sampling after the current
 * snapshot. A missing config file, unparsable JSON or a failed mkdir ends run with an unchecked
 * exception before any sampling.
 */
package com.melnodex.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*Thread metrics sampling.  
 * Initiates the process object once the boolean value is set.                                            
 * Executes runnable process once it is called and initiates thread sampling.

*/ 
public class ThreadMetrics implements Runnable {
	/**
	 * When true, run takes its output path from tempfiles.json through overallFileReader. When
	 * false, it uses timelyfiles.json through timelyFileReader, which also creates a directory.
	 */
	private boolean overall;

	 private static final Logger LOGGER = Logger.getLogger(ThreadMetrics.class);
	 
	public ThreadMetrics(boolean overall){
		this.overall=overall;
	}
	/**
	 * Volatile so a setStart call from another thread is seen by the sampling loop. It starts
	 * false, so calling run without setStart(true) resolves the path and returns without sampling.
	 */
	private volatile boolean value = false;

	public void setStart(Boolean value) {
		this.value = value;
	}

	  public void run()
	  {
		  
		  String threadname=null;
		  if(overall)
		  {
			  threadname=overallFileReader();

		  }
		  else
		  {
			  System.out.println("Executing Thread Timely ");
			  LOGGER.info("Executing Thread Timely ");
			  LOGGER.debug("Executing Thread Timely ");
			  threadname=timelyFileReader();
		  }
	    // Each pass runs exactly one top snapshot, so the sampling interval is however long adb
	    // takes. The flag is checked only between snapshots.
	    while( value == true ) {
	    	
	        try
	        {
	        	// top -n 1 -t prints one iteration with per-thread rows. appendTo keeps earlier
	        	// snapshots in the same file, so repeated runs add to it rather than overwrite it.
	        	Process p = new ProcessBuilder("adb", "shell", "top", "-n", "1", "-t")
						.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(String.valueOf(threadname))))
						.redirectError(ProcessBuilder.Redirect.INHERIT)
						.start();

				p.waitFor();
	        	
	        	
	        }
	        catch (IOException | InterruptedException e)
	        {
	          e.printStackTrace();
	          LOGGER.error("Error",e);
	          // An IOException, for example when adb cannot be started, is logged and the loop
	          // tries again at once. An interrupt ends sampling.
	          if (e instanceof InterruptedException)
	              break;
	        }   
	    } 
	  }
	  
	  private String timelyFileReader() {
			 BufferedReader br = null;
		        FileReader fr = null;

		        try
		        {

		            fr = new FileReader(new File("timelyfiles.json"));
		        }
		        catch (FileNotFoundException e3)
		        {
		            e3.printStackTrace();
		            LOGGER.error("Error", e3);
		            throw new UncheckedIOException(e3);
		        }
		        br = new BufferedReader(fr);

		        String current = "";
		        String json = "";
		        // The resource alias closes br on exit. A read error is logged, and parsing goes
		        // on with the text gathered so far.
		        try (BufferedReader reader = br) {
		            while ((current = br.readLine()) != null) {
		                json += current;
		            }

		        }
		        catch (IOException e2)
		        {
		            e2.printStackTrace();
		            LOGGER.error("Error", e2);
		        }

		        JSONParser jp = new JSONParser();
		        JSONObject jObj = null;

		        String threadname = null;

		        try
		        {
		        	String directoryPath=null;
		        	 boolean success=false;
		            jObj = (JSONObject) jp.parse(json);
		            // A widget name with a slash keeps only the text between the first and second
		            // slash. For example, order 3, package com.app and widget Main/Login Button
		            // give <rootFolder>/3_C1_Application_com_app_widget_Login_Button.
		            if(jObj.get("widgetname").toString().contains("/"))
		        	{
		        		String[] temp=jObj.get("widgetname").toString().split("/");
		        		directoryPath=jObj.get("rootFolder")+File.separator+jObj.get("order")+"_C1"+"_Application_"+jObj.get("currentpackage").toString().replaceAll("\\.", "_")+"_widget_"+temp[1].replace(" ", "_");
		        		
		        		
		        	}
		        	else
		        	{
		        		directoryPath=jObj.get("rootFolder")+File.separator+jObj.get("order")+"_C1"+"_Application_"+jObj.get("currentpackage").toString().replaceAll("\\.", "_")+"_widget_"+jObj.get("widgetname").toString().replace(" ", "_");
		        	}
		        	// Replaces spaces in the whole path, rootFolder included. If the configured
		        	// root contains spaces, the directory used differs from it.
		        	directoryPath=directoryPath.replace(" ", "_");
					success = makedirectory(directoryPath);
		            System.out.println("making new directory:"+success);
		            LOGGER.info("making new directory:"+success);
		            LOGGER.debug("making new directory:"+success);
		            if(success)
		            {
		            	 threadname = directoryPath+File.separator+"ThreadStats.txt";
		            }
		            else
		            {
		            	 System.out.println("Unable To create logs");
		            	 LOGGER.info("Unable To create logs");
		            	 LOGGER.debug("Unable To create logs");
	            	 throw new IllegalStateException("Unable To create logs: " + directoryPath);
		            }
		           
		        }
		        catch (ParseException e1)
		        {
		            e1.printStackTrace();
		            LOGGER.error("Error", e1);
		            throw new IllegalStateException(e1);
		        }
			return threadname;
		}

		/**
		 * Returns true if the path is already a directory, otherwise the result of creating it.
		 */
		private boolean makedirectory(String directoryPath) {
			boolean success=true;
				File dir = new File(directoryPath);
				
				if(dir.isDirectory())
				{
					
				}
				else
				{
				 // mkdir creates only the last level, so rootFolder must already exist, or this
				 // returns false and timelyFileReader throws.
				 success = dir.mkdir();
				}
			return success;
		}
	  
	  
      public String overallFileReader() {
	    	
	        BufferedReader br = null;
	        FileReader fr = null;

	        try
	        {

	            fr = new FileReader(new File("tempfiles.json"));
	        }
	        catch (FileNotFoundException e3)
	        {
	            e3.printStackTrace();
	            LOGGER.error("Error", e3);
	            throw new UncheckedIOException(e3);
	        }
	        br = new BufferedReader(fr);

	        String current = "";
	        String json = "";
	        try (BufferedReader reader = br) {
	            while ((current = br.readLine()) != null) {
	                json += current;
	            }

	        }
	        catch (IOException e2)
	        {
	            e2.printStackTrace();
	            LOGGER.error("Error", e2);
	            }

	        JSONParser jp = new JSONParser();
	       JSONObject jObj = null;

	       String threadname = null;
	        try
	        {
	            jObj = (JSONObject) jp.parse(json);
	            // No separator goes between the use case name and the suffix: rootFolder /data and
	            // usecaseanme login give /data/loginthread.txt. A missing key appears in the path
	            // as the text null.
	            threadname = jObj.get("rootFolder")+File.separator+jObj.get("usecaseanme")+"thread.txt";

	        }
	        catch (ParseException e1)
	        {
	            e1.printStackTrace();
	            LOGGER.error("Error", e1);
	            throw new IllegalStateException(e1);
	        
	    }
	        return threadname;
	        }

	  
}
