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
			fr=new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.error("error",e3);
		}
		br = new BufferedReader(fr);
		 
		String current = "";
		String json="";
		try {
			while((current = br.readLine()) != null){
				json+=current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.error("error",e2);
		}
		
		JSONParser jp = new JSONParser();
		JSONObject jObj = (JSONObject) jp.parse(json);
		
		String parsedname = jObj.get("usecaseanme")+"launchtimeparsed.txt";
		
		File parsedFile = new File(parsedname);
		
		FileInputStream fstream = new FileInputStream(parsedFile);
		 BufferedReader br11 = new BufferedReader(new InputStreamReader(fstream));
		 String strLine;
		 
		 JSONArray rootArray1 = new JSONArray();
			
			JSONObject obj = new JSONObject();
			JSONObject obj1 = new JSONObject();
			 ArrayList<JSONObject> parselist1 = new ArrayList<JSONObject>();
		 
		  while ((strLine = br11.readLine()) != null)   {
			  // skip the header line
			  if(!strLine.contains("RUNID")){
				  
				  StringTokenizer strtkn =new StringTokenizer(strLine);
				  Long runid1=Long.parseLong(strtkn.nextToken());
				  Long pagenumber1=Long.parseLong(strtkn.nextToken());
				  Long page12=Long.parseLong(strtkn.nextToken());
				  Long page22=Long.parseLong(strtkn.nextToken());
				  Long page23=Long.parseLong(strtkn.nextToken());
			
				  
				  System.out.print("seriesvalues1111111111   "+pagenumber1);
				  LOGGER.info("seriesvalues1111111111   "+pagenumber1);
					LOGGER.debug("seriesvalues1111111111   "+pagenumber1);
					obj1.put("runid", runid1);
					 obj.put("launchtime",pagenumber1);
					 obj.put("page1",page12);
					 obj.put("page2",page22);
					 obj.put("page3",page23);
					 
					 
					 
					 rootArray1.add(obj);
			  }
			 

				 System.out.print("seriesvalues   "+rootArray1);
				  LOGGER.info("seriesvalues   "+rootArray1);
					LOGGER.debug("seriesvalues   "+rootArray1);
			    
			  }
				parselist1.add(obj1);
				parselist1.add(obj);
		  //Close the input stream
		  br11.close();
		  fstream.close();
		return  parselist1;
}

}
