/*
 * Finds the numeric user id of an Android package. It reads the root folder and use-case name from
 * tempfiles.json, then runs adb shell dumpsys package with its output written to a file built from
 * those two values. It waits for the process to end and then scans that file. A package that is
 * never found yields null.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UIDParser {
	private static final Logger LOGGER = Logger.getLogger(UIDParser.class);
	public String dumpPackageDetails(String packageName) throws ParseException, IOException, InterruptedException{
		String uid=null;
		try {
			
			BufferedReader br = null;
			FileReader fr = null;
			
			try {
				fr=new FileReader(new File("tempfiles.json"));
			} catch (FileNotFoundException e3) {
				e3.printStackTrace();
				LOGGER.error("error",e3);
				throw e3;
			}
			br = new BufferedReader(fr);
			String current = "";
			String json="";
			try (BufferedReader reader = br) {
				while((current = br.readLine()) != null){
					json+=current;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				LOGGER.error("error",e2);
			}
			
			JSONParser jp = new JSONParser();
			JSONObject jObj = (JSONObject) jp.parse(json);
			
			// For example, rootFolder "out" and usecaseanme "login" give "out/login" plus
			// "package_data.txt" on Unix.
			String packagedataname = jObj.get("rootFolder")+File.separator+jObj.get("usecaseanme")+"package_data.txt";
			// dump package info from the device into packagedataname without going through a shell
			Process p = new ProcessBuilder("adb", "shell", "dumpsys", "package")
					.redirectOutput(new File(packagedataname))
					.start();
			// The wait ensures the output file is complete before extractuid reads it. The exit
			// code is not checked.
			p.waitFor();
			uid=extractuid(packageName,packagedataname);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			LOGGER.error("error",e);
			throw e;
		}
		return uid;

	}
	
	private String extractuid(String packageName,String packagedataname) throws IOException{
		
		File packageFile = new File(packagedataname);
		BufferedReader br = new BufferedReader(new FileReader(packageFile));
		String sCurrentLine=null;
		boolean userId = false;
		String uid=null;
		try {
		while((sCurrentLine=br.readLine())!=null){
			// A matching "Package [name]" line arms the flag, and the next "userId=" line disarms
			// it. If the name appears in several blocks, the last block's id is returned.
			if(sCurrentLine.contains("Package [" + packageName + "]")
					&& !userId){
				userId = true;
			}
			if(userId && sCurrentLine.contains("userId=")){
				// The first space-separated token is kept, so "    userId=10123 gids=[]" yields
				// "userId=10123", then "10123".
				StringTokenizer st = new StringTokenizer(sCurrentLine, " ");
				sCurrentLine=st.nextToken();
				userId=false;
				uid=sCurrentLine.trim().replace("userId=", "");
			}
		}
		} finally {
			br.close();
		}
		System.out.println("uid file done."+uid);
		LOGGER.info("uid file done."+uid);
		LOGGER.debug("uid file done."+uid);
		
		return uid;
	}
}
