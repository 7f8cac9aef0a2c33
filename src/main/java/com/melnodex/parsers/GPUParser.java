/*
 * Scans a text dump in which frame counters appear repeatedly and grow over time. It turns each
 * pair of frame and jank counters into a per-sample delta under keys "1s", "2s", and so on. The
 * last total-frames, janky-frames, histogram and 90th-percentile lines seen give the overall
 * figures. Everything is returned as one JSONObject with "gfx", "gfxDuration" and "histogram"
 * entries.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class GPUParser {
	
	private static final Logger LOGGER = Logger.getLogger(GPUParser.class);
	public static JSONObject parseGputoJSON(String gpufilename, String packageName) throws IOException, ParseException{
		File gpuFile = new File(gpufilename);
		JSONObject gfxDuration = new JSONObject();
		BufferedReader br = new BufferedReader(new FileReader(gpuFile));
		int timerCounter=0;
		String currentLine;
		int previousTotalFrame=0;
		int previousJankyFrame=0;
		ArrayList<Integer> totalFrames = new ArrayList<Integer>();
		ArrayList<Integer> totalJanks = new ArrayList<Integer>();
		String frames=null,janks=null,histogram=null,nintypercentile=null;
		try {
		while((currentLine=br.readLine())!=null){
			int framespersecond=0,jankspersecond=0;
			if(currentLine.contains("Applications Graphics Acceleration Info:")){
				timerCounter++;
			}
			// counters are cumulative; store the delta since the previous sample
			if(currentLine.contains("Total frames rendered:")){
				// The first delta equals the full total because previousTotalFrame starts at 0;
				// totals 120, 250, 400 become 120, 130, 150.
				framespersecond=parseTotalFrames(currentLine.trim())-previousTotalFrame;
				totalFrames.add(framespersecond);
				previousTotalFrame=parseTotalFrames(currentLine.trim());
				frames=currentLine;
			}
			if(currentLine.contains("Janky frames:")){
				jankspersecond=parseTotalJanks(currentLine.trim())-previousJankyFrame;
				totalJanks.add(jankspersecond);
				previousJankyFrame=parseTotalJanks(currentLine.trim());
				janks=currentLine;
			}
			if(currentLine.contains("HISTOGRAM:")){
				histogram=currentLine;
			}
			if(currentLine.contains("90th percentile:")){
				nintypercentile=currentLine;
			}
		}
		} finally {
			br.close();
		}
		// If the file has more frame lines than jank lines, or the reverse, gfxDuration is left
		// empty.
		if(totalFrames.size()==totalJanks.size()){
			for(int i=0;i<totalFrames.size();i++){
				JSONObject eachSecond = new JSONObject();
				eachSecond.put("framepersecond",totalFrames.get(i));
				eachSecond.put("jankspersecond",totalJanks.get(i));
				gfxDuration.put((i+1)+"s",eachSecond);
			}
		}
		JSONObject gfx = new JSONObject();
		// These use the last matching lines. If any of the four line kinds is absent, its variable
		// stays null and this block throws NullPointerException.
		gfx.put("totalframes",parseTotalFrames(frames.trim()));
		gfx.put("totaljanks",parseTotalJanks(janks.trim()));
		gfx.put("ninetypercentile", parseNinetyPercentile(nintypercentile));
		JSONObject rootObject = new JSONObject();
		rootObject.put("gfx",gfx);
		rootObject.put("gfxDuration",gfxDuration);
		rootObject.put("histogram", parseHistogram(histogram));
		System.out.println(rootObject.toJSONString());
		LOGGER.info(rootObject.toJSONString());
		LOGGER.debug(rootObject.toJSONString());
		return  rootObject;
	}
	
	/**
	 * Takes the text after the first colon: "Total frames rendered: 250" gives 250.
	 */
	private static int parseTotalFrames(String currentLine) {
		String[] totalFrames = currentLine.split(":");
		return Integer.parseInt(totalFrames[1].trim());
	}
	/**
	 * Only the first token after the colon is parsed, so any text following the count is dropped.
	 */
	private static int parseTotalJanks(String currentLine) {
		String[] totalFrames = currentLine.split(":");
		return Integer.parseInt(new StringTokenizer(totalFrames[1].trim()).nextToken());
	}
	/**
	 * "90th percentile: 16ms" gives 16; a fractional value throws NumberFormatException.
	 */
	private static int parseNinetyPercentile(String currentLine){
		String[] totalFrames = currentLine.split(":");
		return  Integer.parseInt(totalFrames[1].trim().replace("ms","").trim());
	}
	
	/**
	 * Splits each space-separated "bucket=count" token, so "HISTOGRAM: 5ms=10 6ms=3" yields
	 * {"5ms":"10","6ms":"3"}, with the counts kept as strings.
	 */
	private static JSONObject parseHistogram(String currentLine){
		String[] totalFrames = currentLine.split(":");
		StringTokenizer st = new StringTokenizer(totalFrames[1].trim());
		JSONObject histogram = new JSONObject();
		while(st.hasMoreTokens()){
			String eachBar = st.nextToken();
			String[] temp = eachBar.split("=");
			histogram.put(temp[0], temp[1]);
		}
		return histogram;
	}

}
