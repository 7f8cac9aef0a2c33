/*
 * Collects the second column of every line containing "TOTAL" in a memory report file, in file
 * order, as Long samples keyed "1s", "2s", and so on. averagevalue then reduces them to a
 * truncated mean and a maximum. It returns the sample object followed by that summary. The summary
 * uses the same key names as the CPU summary.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class MemoryParser {
	static final String key = "TOTAL";
	private static final Logger LOGGER = Logger
			.getLogger(MemoryParser.class);
	public static ArrayList parseMemorytoJSON(String filename, String name) throws IOException, ParseException {

		
		
		String sCurrentLine=null;
		
		ArrayList<JSONObject> parselist = new ArrayList<JSONObject>();
		File memoryFile = new File(filename);
		BufferedReader br = new BufferedReader(new FileReader(memoryFile));
		ArrayList<String> parsedMemory = new ArrayList<String>();
		try {
		while ((sCurrentLine = br.readLine()) != null) {
              // Any line containing TOTAL matches, including lines where it is part of a longer
              // word.
              if(sCurrentLine.contains(key)){
            	  
            	  // Only spaces separate tokens, so a tab-separated line keeps its columns joined.
            	  // A line with a single token throws IndexOutOfBoundsException.
            	  StringTokenizer sToken = new StringTokenizer(sCurrentLine, " ");
            	  ArrayList<String> originalSequence = new ArrayList<String>();
            	  while(sToken.hasMoreTokens()){
            		  
            		  originalSequence.add(sToken.nextToken());
            	  }
            	  // second column holds the total value
            	   parsedMemory.add(originalSequence.get(1));
              }
			
		}
		} finally {
			br.close();
		}
		
		
		JSONObject memoryDetails = new JSONObject();
		for(int i=0;i<parsedMemory.size();i++){
			
			// A non-integer second column throws NumberFormatException.
			memoryDetails.put(((i+1)+"s"), Long.parseLong(parsedMemory.get(i)));
			
		}
		
		JSONObject avg=averagevalue(memoryDetails);
		parselist.add(memoryDetails);
		parselist.add(avg);
		return parselist;

	}
	/**
	 * Samples 100, 250, 300 give a sum of 650, an average of 216 and a max of 300.
	 */
	public static JSONObject averagevalue(JSONObject rootArray){
		Long average=0L;
		ArrayList<Long> listdata =new ArrayList<Long>();
		System.out.println("memorydatamemoryDetails"+rootArray);
		LOGGER.info("memorydatamemoryDetails"+rootArray);
		LOGGER.debug("memorydatamemoryDetails"+rootArray);
		for( int i=0;i<rootArray.size();i++){
			System.out.println("memorydatamemoryDetails"+rootArray.size());
			LOGGER.info("memorydatamemoryDetails"+rootArray.size());
			LOGGER.debug("memorydatamemoryDetails"+rootArray.size());
			  Long sample=((Long)rootArray.get((i+1)+"s"));
			 
			  listdata.add(sample);
			  average=sample+average;
		  }
		  Long avg=0L;
		  
		  // A zero sum skips the division, so an empty report returns 0 instead of dividing by
		  // zero.
		  if(average!=0){
			  avg=average/rootArray.size();
		  }
		  Long max=0L;
		  if(!listdata.isEmpty()){
			  max  = Collections.max(listdata);
		  }
		  System.out.print("averagevalue   "+max+avg);
		  LOGGER.info("averagevalue   "+max+avg);
			LOGGER.debug("averagevalue   "+max+avg);
		  
		  JSONObject obj = new JSONObject();
		  obj.put("averagecpu", avg);
		  obj.put("maxiamum", max);
		  
		return obj; 
		
	  }

}
