/*
 * Measures app launch time with adb shell am start -W. The raw command output is saved to a
 * per-use-case file, and its ThisTime value is parsed into the shared static launchTime.
 * launchtimeparsing then appends that value and three caller-supplied numbers as a numbered row of
 * a fixed-width table in <usecaseanme>launchtimeparsed.txt in the working directory. The static
 * jObj and launchTime link these calls, so launchtimes or parseLaunchTime must run before
 * launchtimeparsing for the row to carry the current launch time.
 */
package com.melnodex.metrics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*Launch time metrics sampling.
 * Starts the application through adb and reads the reported launch time.
 * The parsed launch time is appended to a per use case results file.
*/ 

public class launchtime {
	String local;
	/**
	 * Holds the last ThisTime value parsed. If no such line is found, it keeps its previous value,
	 * which starts at 0.
	 */
	static Long launchTime = 0L;
	private static final Logger LOGGER = Logger.getLogger(launchtime.class);
	/**
	 * Set from tempfiles.json by launchtimes and replaced by the object passed to
	 * launchtimeparsing. It is shared by all instances.
	 */
	static JSONObject jObj=null;
	public void launchtimes() throws IOException, InterruptedException, ParseException {
		
		 BufferedReader br = null;
	        FileReader fr = null;

	        try
	        {

	            fr = new FileReader(new File("tempfiles.json"));
	        }
	        catch (FileNotFoundException e3)
	        {
	            e3.printStackTrace();
	            LOGGER.info("Error", e3);
	            throw e3;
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
	            LOGGER.info("Error", e2);
	        }

	        JSONParser jp = new JSONParser();
	       String launchname = null;
	        try
	        {
	            jObj = (JSONObject) jp.parse(json);
	            launchname = jObj.get("rootFolder")+File.separator+jObj.get("usecaseanme")+"launch.txt";

	        }
	        catch (ParseException e1)
	        {
	            e1.printStackTrace();
	            LOGGER.info("Error", e1);
	            throw e1;
        }
		   
		// -S force-stops the app before starting it, and -W waits for the launch to finish and
		// prints timing lines. The output replaces any earlier content of the launch file.
		Process p = new ProcessBuilder("adb", "shell", "am", "start", "-S", "-W",
				jObj.get("packagename") + "/" + jObj.get("firstActivity"))
				.redirectOutput(ProcessBuilder.Redirect.to(new File(String.valueOf(launchname))))
				.redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();

		p.waitFor();
		parseLaunchTime(launchname);
		System.out.println("Batch file done.");
		LOGGER.info("Batch file done.");
		LOGGER.debug("Batch file done.");

	}
	/**
	 * Scans every line containing ThisTime: and takes the token after the first, so ThisTime: 523
	 * gives 523. With several matches the last one wins, and a non-numeric token throws
	 * NumberFormatException.
	 */
	public static void  parseLaunchTime(String launchname) throws IOException{
		FileInputStream fstream = new FileInputStream(launchname);
		  BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		  JSONArray rootArray = new JSONArray();
			StringTokenizer strtkn;

			String strLine;
			while (((strLine = br.readLine()) != null)) 
			{
				if (strLine.contains("ThisTime:")) {

					strtkn = new StringTokenizer(strLine);

					strtkn.nextToken();

					launchTime = Long.parseLong(strtkn.nextToken());

					
							System.out.print("seriesvalues1111111111   " + launchTime);
							LOGGER.info("seriesvalues1111111111   " + launchTime);
							LOGGER.debug("seriesvalues1111111111   " + launchTime);
						}
				
						System.out.print("seriesvalues   " + rootArray);
				LOGGER.info("seriesvalues   " + rootArray);
				LOGGER.debug("seriesvalues   " + rootArray);
			

			}
			
			br.close();
			fstream.close();
		
		
	}
	
public static void  launchtimeparsing(Long value1,Long value2,Long value3,JSONObject temp) throws IOException {
	

	System.out.println("second time:"+jObj.get("usecaseanme"));
	LOGGER.info("second time:"+jObj.get("usecaseanme"));
	LOGGER.debug("second time:"+jObj.get("usecaseanme"));
	// The use case name logged above comes from the previous jObj. The file name below comes from
	// temp.
	jObj=temp;
	
	String parsedname = jObj.get("usecaseanme")+"launchtimeparsed.txt";
	
	System.out.println(parsedname+"::file created sucessfully");
	LOGGER.info(parsedname+"::file created sucessfully");
	LOGGER.debug(parsedname+"::file created sucessfully");
	File src = new File(parsedname);

	BufferedWriter bw = null;
	BufferedWriter bw1=null;

	// createNewFile returns true only when the file did not exist, so the header is written once
	// per file.
	if (src.createNewFile()) 
	{
		System.out.println("file createdssssss");
		LOGGER.info("file createdssssss");
		LOGGER.debug("file createdssssss");
		FileWriter fw1 = new FileWriter(src);
		bw1 = new BufferedWriter(fw1);
		bw1.write(String.format("%2s %10s %10s %10s %10s",  "RUNID","launchres", "page1",  "page2", "page3 " + "\r\n"));
		bw1.close();
	}

	FileWriter fw = new FileWriter(src, true);
	bw = new BufferedWriter(fw);

	// The \r\n is joined to the last argument, so it is padded as part of the page3 field. The row
	// number is the newline count before writing: with only the header it is 1, and after one data
	// row it is 2.
	bw.write(String.format("%2s %10s %10s %10s %10s", countLines(parsedname), launchTime,value1, value2,value3 + "\r\n"));
	
		bw.close();
	
}

/**
 * Counts newline bytes in 1024-byte chunks. An empty file gives 0, and a non-empty file without
 * newlines gives 1.
 */
public  static int countLines(String filename) throws IOException {
	InputStream is = new BufferedInputStream(new FileInputStream(filename));
	try {
		byte[] c = new byte[1024];
		int count = 0;
		int readChars = 0;
		boolean empty = true;
		while ((readChars = is.read(c)) != -1) {
			empty = false;
			for (int i = 0; i < readChars; ++i) {
				if (c[i] == '\n') {
					++count;
				}
			}
		}
		System.out.println("find num"+count);
		LOGGER.info("find num"+count);
		LOGGER.debug("find num"+count);
		return (count == 0 && !empty) ? 1 : count;
	} finally {
		is.close();
	}
}
}
