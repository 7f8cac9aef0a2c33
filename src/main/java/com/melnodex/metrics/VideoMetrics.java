/*
 * Records the device screen as a series of adb screenrecord clips and copies each finished clip to
 * the rootFolder read from tempfiles.json. run reads the config, then loops while the volatile
 * flag set by setStart is true, numbering clips with counter. After stopping, lastVideoFilePull
 * copies the file with the current number again, using the counter and rootFolder that run left
 * behind.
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

/*Video metrics sampling.
 * Initiates the process object once the boolean value is set.
 * Executes runnable process once it is called and records the screen.
 * counter initiates the number of video file to be created.
 * append is the argument given for the video file exaple version.
*/ 
public class VideoMetrics implements Runnable {

	/**
	 * Incremented before each recording, so the first clip is numbered 1. With append v2, the
	 * third clip is /sdcard/nftv23.mp4.
	 */
	int counter;
	String append;
	String rootFolder;
	private static final Logger LOGGER = Logger.getLogger(VideoMetrics.class);

	public VideoMetrics(String append) {
		this.append = append;
	}

	private volatile boolean value = false;

	public void setStart(Boolean value) {
		
		
		this.value = value;
		
	}

	

	/**
	 * Needs run to have set rootFolder and counter first.
	 */
	public void lastVideoFilePull() throws IOException, InterruptedException {
		Process p = new ProcessBuilder("adb", "pull", "/sdcard/nft" + append + counter + ".mp4", rootFolder)
				.inheritIO()
				.start();
		p.waitFor();
	}

	  public void run()
	  {
		 
			 BufferedReader br = null;
		        FileReader fr = null;

		        try
		        {

		            fr = new FileReader(new File("tempfiles.json"));
		        }
		        catch (FileNotFoundException e3)
		        {
		            e3.printStackTrace();
		            LOGGER.error("error", e3);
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
		            LOGGER.error("error", e2);
		        }

		        JSONParser jp = new JSONParser();

		        JSONObject jObj = null;
		        try {
		            jObj = (JSONObject) jp.parse(json);
		        } catch (ParseException e) {
		            e.printStackTrace();
		            LOGGER.error("error", e);
		            throw new IllegalStateException(e);
		        }
		        rootFolder = String.valueOf(jObj.get("rootFolder"));
	  
	    while( value == true ) {
	        counter++;
	        try
	        {
	        	System.out.println("recording video");
	        	LOGGER.info("recording video");
	        	LOGGER.debug("recording video");
	        	
	        	// screenrecord blocks until its own time limit runs out or it is stopped, so each
	        	// pass yields one clip.
	        	Process p = new ProcessBuilder("adb", "shell", "screenrecord", "--bugreport",
						"/sdcard/nft" + append + counter + ".mp4")
						.inheritIO()
						.start();

			p.waitFor();
				System.out.println("pulling video");
				LOGGER.info("pulling video");
				LOGGER.debug("pulling video");
				// Pulled before the next pass, so recording and copying take turns. adb pull
				// leaves the clip on the device.
				p = new ProcessBuilder("adb", "pull", "/sdcard/nft" + append + counter + ".mp4",
						String.valueOf(jObj.get("rootFolder")))
						.inheritIO()
						.start();

				p.waitFor();
				
	        	
	        }
	        catch (IOException | InterruptedException e)
	        {
	          e.printStackTrace();
	          LOGGER.info("Error",e);
	          // An IOException is logged, and the loop starts the next clip under a new number. An
	          // interrupt stops it.
	          if (e instanceof InterruptedException)
	              break;
	        }   
	    } 
	  }
	  
	 
}
