/*
 * Continuously records an app's graphics-frame statistics from a device over adb. run resolves a
 * package name and an output file once, from tempfiles.json when overall is true or from
 * timelyfiles.json otherwise. It then appends a dumpsys gfxinfo dump to that file on each pass.
 * There is no start flag here: the loop runs until the thread running it is interrupted. Both
 * readers return the same list shape, with the package at index 0 and the file path at index 1.
 */
package com.melnodex.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GpuMetrics implements Runnable {
	private boolean overall;
	private static final Logger LOGGER = Logger.getLogger(GpuMetrics.class);
	public GpuMetrics(boolean overall) {
		this.overall = overall;
	}
		@Override
		public void run() { 
		ArrayList<String> packageAndPath= null;
		if(overall)
			packageAndPath = overallFileReader();
		else {
			System.out.println("Executing GPUMetrics Timely ");
			LOGGER.info("Executing GPUMetrics Timely ");
			LOGGER.debug("Executing GPUMetrics Timely ");
			packageAndPath = timelyFileReader();
		}
			// Keeps appending gfxinfo dumps for as long as the thread runs
			while(!Thread.currentThread().isInterrupted()) {
	try {
		Process p = new ProcessBuilder("adb", "shell", "dumpsys", "gfxinfo", shellQuote(packageAndPath.get(0)))
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(String.valueOf(packageAndPath.get(1)))))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		p.waitFor();
		
	} catch (IOException | InterruptedException e) {
		e.printStackTrace();
		LOGGER.error("error",e );
		// Throwing InterruptedException clears the thread's interrupt status, so the while check
		// would not see it; the break is what ends the loop in that case. An IOException is logged
		// and the dump is retried.
		if (e instanceof InterruptedException)
			break;
	}
			}
	}
		
	private ArrayList<String> timelyFileReader() {
		BufferedReader br = null;
        FileReader fr = null;
        try {
			fr = new FileReader(new File("timelyfiles.json"));
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			LOGGER.error("error", fileNotFoundException);
			throw new UncheckedIOException(fileNotFoundException);
		}
        
        br = new BufferedReader(fr);
        String current="";
        String json="";
        try (BufferedReader reader = br) {
        
			while ((current = br.readLine()) != null) {
				 json+= current;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
			LOGGER.error("error", ioException);
		}
        JSONParser jp= new JSONParser();
        JSONObject jObj=null;
        String gpuname = null;
        String directoryPath = null;
		try {
			jObj = (JSONObject)jp.parse(json);
			if(jObj.get("widgetname").toString().contains("/")) {
				String[] temp=jObj.get("widgetname").toString().split("/");
				// This path has no order prefix. For example, rootFolder "out", currentpackage
				// "com.foo.bar" and widgetname "Clock/Big Clock" give
				// out/C1_Application_com_foo_bar_widget_Big_Clock.
				directoryPath = jObj.get("rootFolder") + File.separator + "C1_Application_"
						+ jObj.get("currentpackage").toString().replaceAll("\\.", "_")
						+ "_widget_" + temp[1].replace(" ", "_");
			}
			else {
				directoryPath = jObj.get("rootFolder") + File.separator + "C1_Application_"
						+ jObj.get("currentpackage").toString().replaceAll("\\.", "_")
						+ "_widget_" + jObj.get("widgetname").toString().replace(" ", "_");
				
			}
			directoryPath = directoryPath.replace(" ", "_");
			// If mkdir fails, the IllegalStateException below escapes run before the loop starts,
			// so the thread ends without recording anything.
			boolean success = makedirectory(directoryPath);
			System.out.println("making new directory:" + success);
			LOGGER.info("making new directory:" + success);
			LOGGER.debug("making new directory:" + success);
			if (success == true) {

				gpuname = directoryPath + File.separator + "GpuStats.txt";
			} else {
				System.out.println("Unable To create logs");
				LOGGER.info("Unable To create logs");
				LOGGER.debug("Unable To create logs");
				throw new IllegalStateException("Unable To create logs: " + directoryPath);
			}
		} catch (ParseException parseException) {
			parseException.printStackTrace();
			LOGGER.error("error", parseException );
			throw new IllegalStateException(parseException);
		}
        ArrayList<String> packageAndPath = new ArrayList<String>();
		packageAndPath.add(jObj.get("packagename").toString());
		packageAndPath.add(gpuname);
		return packageAndPath;
	}
        private boolean makedirectory(String directoryPath) {
			File dir = new File(directoryPath);
			if (dir.isDirectory()) {
				return true;
			}

			return dir.mkdir();
		}
        /**
         * Single-quotes the value for the device shell that adb shell hands the command line to.
         * Each embedded quote becomes '\'' so the value stays one literal argument.
         */
        private static String shellQuote(String value) {
			return "'" + value.replace("'", "'\\''") + "'";
		}
	public ArrayList<String> overallFileReader() {
		BufferedReader br = null;
        FileReader fr = null;
        try {
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			LOGGER.error("error", fileNotFoundException);
			throw new UncheckedIOException(fileNotFoundException);
		}
        
        br = new BufferedReader(fr);
        String current="";
        String json="";
        try (BufferedReader reader = br) {
        
			while ((current = br.readLine()) != null) {
				 json+= current;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
			LOGGER.error("error", ioException);
		}
        
        JSONParser jp= new JSONParser();
        JSONObject jObj=null;
        String gpuname = null;
		try {
			jObj = (JSONObject)jp.parse(json);
			// Joins rootFolder and the file name with a literal backslash character rather than
			// File.separator. For example, rootFolder "out" and usecaseanme "login" give
			// out\logingpu.txt.
			gpuname = jObj.get("rootFolder")+"\\"+jObj.get("usecaseanme")+"gpu.txt";

		} catch (ParseException parseException) {
			parseException.printStackTrace();
			LOGGER.error("error", parseException);
			throw new IllegalStateException(parseException);
		}
        ArrayList<String> packageAndPath = new ArrayList<String>();
		// packagename must be present, or calling toString on the missing value throws
		// NullPointerException.
		packageAndPath.add(jObj.get("packagename").toString());
		packageAndPath.add(gpuname);
		return packageAndPath;
		
	}
}
