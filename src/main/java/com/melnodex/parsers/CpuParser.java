/*
 * Reads a text table of processes from a file, finds the CPU% and #THR columns from its header,
 * and collects those two values from each row that mentions the given package. The samples are
 * keyed "1s", "2s", and so on, in file order. averagevalue and averagevalue_thread then reduce
 * each series to a truncated integer mean and a maximum. The caller gets four JSONObjects in a
 * fixed order: CPU samples, CPU summary, thread samples, thread summary.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class CpuParser {
	private static final Logger LOGGER = Logger.getLogger(CpuParser.class);
	/**
	 * Callers read the returned list by position, so the order of the four add calls below
	 * matters. IOException from opening or reading the file propagates, and the finally block
	 * closes the reader.
	 */
	public static ArrayList parseCputoJSON(String cpufilename,String packageName)throws IOException, ParseException{
		
		
		File cpuFile = new File(cpufilename);
		
		String sCurrentLine;
		BufferedReader br = new BufferedReader(new FileReader(cpuFile));
		// Once either column name has been seen, flag stays true, so later header lines do not
		// re-read the column positions.
		boolean flag=false;
		int cindex=0;
		int tindex=0;
		ArrayList<String> parsedCpu = new ArrayList<String>();
		ArrayList<String> parsedThread=new ArrayList<String>();
		
		try {
		while ((sCurrentLine = br.readLine()) != null) {
			// header line: locate the CPU% and #THR columns
			if(sCurrentLine.contains("CPU%") && !flag){
				ArrayList<String> originalSequence = new ArrayList<String>(); 
				// Splitting on a single whitespace character leaves empty strings between runs of
				// spaces. Dropping them makes list positions match column numbers: "  PID  CPU%
				// #THR" gives PID=0, CPU%=1, #THR=2.
				String []words=sCurrentLine.split("\\s");
				for(int i=0;i<words.length;i++){
					if(!words[i].trim().equals("")){
						originalSequence.add(words[i]);
					}
				}
				for(int i=0;i<originalSequence.size();i++){
					
					if(originalSequence.get(i).trim().equals("CPU%")){
						cindex=i;
						flag=true;
					}
					if(originalSequence.get(i).trim().equals("#THR")){
						tindex=i;
						System.out.println("Thread Index :"+tindex);
						LOGGER.info("Thread Index :"+tindex);
						LOGGER.debug("Thread Index :"+tindex);
						flag=true;
					}
				}
				
			}
			
			// Both indexes must be non-zero, so no row is taken before a header is found or when
			// either column comes first. Any line containing packageName as a substring matches.
			if(sCurrentLine.contains(packageName) && cindex!=0 && tindex!=0){
				
				String []words=sCurrentLine.split("\\s");
				ArrayList<String> originalSequence = new ArrayList<String>(); 
				for(int i=0;i<words.length;i++){
					if(!words[i].trim().equals("")){
						originalSequence.add(words[i]);
					}
				}
				
				// The row is assumed to have the header's layout; a shorter row throws
				// IndexOutOfBoundsException.
				parsedCpu.add(originalSequence.get(cindex));
				System.out.println("Thread Value :"+originalSequence.get(tindex));
				LOGGER.info("Thread Value :"+originalSequence.get(tindex));
				LOGGER.debug("Thread Value :"+originalSequence.get(tindex));
				parsedThread.add(originalSequence.get(tindex));
				
			}
		}
		} finally {
			br.close();
		}
		

		JSONObject cpu =  new JSONObject();
		ArrayList<JSONObject> parselist = new ArrayList<JSONObject>();
		// "12%" becomes 12, while "12.5%" makes Long.parseLong throw NumberFormatException.
		for(int i=0;i<parsedCpu.size();i++){
			
			// strip the trailing '%' sign
			cpu.put(((i+1)+"s"), Long.parseLong(parsedCpu.get(i).substring(0,parsedCpu.get(i).length()-1)));
			
		}
		
		
		JSONObject averagecpu=averagevalue(cpu);
		JSONObject thread = new JSONObject();
		for(int i=0;i<parsedThread.size();i++){
			
			thread.put(((i+1)+"s"), Long.parseLong(parsedThread.get(i)));
		}
		
		parselist.add(cpu);
		parselist.add(averagecpu);
		JSONObject averagethread = averagevalue_thread(thread);
		parselist.add(thread);
		parselist.add(averagethread);
		
		return  parselist;
	}
	/**
	 * Looks samples up under keys "1s" to "ns", where n is the size, so the numbering must have no
	 * gaps. For example, 10, 20 and 35 give a sum of 65, an average of 21 and a max of 35.
	 */
	public static JSONObject averagevalue(JSONObject rootArray){
		Long average=0L;
		ArrayList<Long> listdata =new ArrayList<Long>();
		for( int i=0;i<rootArray.size();i++){
			
			  Long sample=((Long)rootArray.get((i+1)+"s"));
			 
			  listdata.add(sample);
			  average=sample+average;
		  }
		System.out.print("dgdgsgds wfwf dad "+rootArray.size());
		  LOGGER.info("dgdgsgds wfwf dad "+rootArray.size());
			LOGGER.debug("dgdgsgds wfwf dad "+rootArray.size());
		  Long avg=0L;
		  
		  // A zero sum leaves avg at 0, which also keeps an empty object from dividing by zero.
		  if(average!=0){
			  avg=average/rootArray.size();
		  }

		  Long max=0L;
		  // Collections.max throws on an empty list, so an empty input reports a maximum of 0.
		  if(rootArray.size()!=0){
			  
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
	/**
	 * Same reduction as averagevalue under thread keys: 3, 4, 4 give averagethread 3 and
	 * maxiamumthread 4.
	 */
	public static JSONObject averagevalue_thread(JSONObject rootArray){
		Long average=0L;
		ArrayList<Long> listdata =new ArrayList<Long>();
		for( int i=0;i<rootArray.size();i++){
			
			  Long sample=((Long)rootArray.get((i+1)+"s"));
			 
			  listdata.add(sample);
			  average=sample+average;
		  }
		System.out.print("dgdgsgds wfwf dad "+rootArray.size());
		  LOGGER.info("dgdgsgds wfwf dad "+rootArray.size());
			LOGGER.debug("dgdgsgds wfwf dad "+rootArray.size());
		  Long avg=0L;
		  
		  if(average!=0){
			  avg=average/rootArray.size();
		  }
		  Long max=0L;
		  if(rootArray.size()!=0){
			  
				 max  = Collections.max(listdata);
			  }
		 
		  System.out.print("averagethreadvalue   "+max+avg);
		  LOGGER.info("averagethreadvalue   "+max+avg);
			LOGGER.debug("averagethreadvalue   "+max+avg);
		  
		  JSONObject obj = new JSONObject();
		  obj.put("averagethread", avg);
		  obj.put("maxiamumthread", max);
		  
		return obj; 
		 
		
	  }
	
}
