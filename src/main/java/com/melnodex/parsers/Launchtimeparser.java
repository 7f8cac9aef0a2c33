/*
 * Reads tempfiles.json from the working directory to find the use-case name. It then parses the
 * matching launch-time file, one run per line, each line holding five whitespace-separated
 * integers. Each parsed row becomes a JSONObject. The returned list holds a run-id object and the
 * row object that remain after the loop.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Launchtimeparser {
	
	private static final Logger LOGGER = Logger.getLogger(Launchtimeparser.class);
public static ArrayList parselaunchtoJSON()throws IOException, ParseException{
		
		BufferedReader br = null;
		FileReader fr = null;
		
		try {
			// A missing tempfiles.json is logged and rethrown. A read error further down is only
			// logged, which leaves json partial for the parser.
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
		
		// The name is relative to the working directory. If the key is absent, get returns null
		// and the name becomes "nulllaunchtimeparsed.txt".
		String parsedname = jObj.get("usecaseanme")+"launchtimeparsed.txt";
		
		File parsedFile = new File(parsedname);
		
		FileInputStream fstream = new FileInputStream(parsedFile);
		 BufferedReader parsedReader = new BufferedReader(new InputStreamReader(fstream));
		 String strLine;
		 
		 JSONArray rootArray = new JSONArray();
			
			JSONObject obj = new JSONObject();
			JSONObject runObj = new JSONObject();
			 ArrayList<JSONObject> parselist = new ArrayList<JSONObject>();
		 
		  while ((strLine = parsedReader.readLine()) != null)   {
			  // skip the header line
			  if(!strLine.contains("RUNID")){
				  
				  obj = new JSONObject();
				  StringTokenizer strtkn =new StringTokenizer(strLine);
				  // Expects the order run id, launch time, page1, page2, page3. A line with fewer
				  // tokens throws NoSuchElementException.
				  Long runid=Long.parseLong(strtkn.nextToken());
				  Long launchTime=Long.parseLong(strtkn.nextToken());
				  Long page1=Long.parseLong(strtkn.nextToken());
				  Long page2=Long.parseLong(strtkn.nextToken());
				  Long page3=Long.parseLong(strtkn.nextToken());
			
				  
				  System.out.print("seriesvalues1111111111   "+launchTime);
				  LOGGER.info("seriesvalues1111111111   "+launchTime);
					LOGGER.debug("seriesvalues1111111111   "+launchTime);
					// runObj is shared across lines, so each row overwrites "runid" and only the
					// last value remains.
					runObj.put("runid", runid);
					 obj.put("launchtime",launchTime);
					 obj.put("page1",page1);
					 obj.put("page2",page2);
					 obj.put("page3",page3);
					 
					 
					 
					 rootArray.add(obj);
			  }
			 

				 System.out.print("seriesvalues   "+rootArray);
				  LOGGER.info("seriesvalues   "+rootArray);
					LOGGER.debug("seriesvalues   "+rootArray);
			    
			  }
				// obj refers to the last parsed row, or to the initial empty object when the file
				// has only a header.
				parselist.add(runObj);
				parselist.add(obj);
		  //Close the input stream
		  parsedReader.close();
		  fstream.close();
		return  parselist;
}

}
