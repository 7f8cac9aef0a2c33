/*
 * Walks a folder tree depth-first in sorted name order and turns every folder that holds non-empty
 * metric files or screenshots into one JSON object. Subfolders are handled by recursion, so their
 * entries come before the entry of the folder that contains them. Each file is sent to CpuParser,
 * MemoryParser, NetworkParser or GPUParser by its exact name. The package name goes to the CPU,
 * memory and GPU parsers and the uid goes to the network parser.
 */
package com.melnodex.parsers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/* Turns the per-widget folders that the crawl writes into one JSON entry per widget */
public class IndividualMetricParser {
	private static final Logger LOGGER = Logger.getLogger(IndividualMetricParser.class);

	/**
	 * Package name given to the CPU, memory and GPU parsers.
	 */
	String packageName;
	/**
	 * Uid matched by the network parser against the uid_tag_int column.
	 */
	String uid;

	public IndividualMetricParser(String packageName, String uid) {
		this.packageName = packageName;
		this.uid = uid;
	}

	/**
	 * Returns the entries of every subfolder first and then this folder's own entry, if it has
	 * one; name becomes that entry's "widget" value.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray listFilesForFolder(File folder, String name) throws IOException, ParseException {
		JSONArray widgets = new JSONArray();
		JSONObject widget = new JSONObject();
		JSONArray screenshots = new JSONArray();
		// folder must be a readable directory, because listFiles gives no array for anything else.
		File[] files = folder.listFiles();
		// Sorting by path fixes the order of screenshots and subfolders, so widget_1.png is listed
		// before widget_2.png whatever order the files were made in.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				// Each subfolder is named after itself, so a nested widget folder keeps its own
				// name in the output.
				widgets.addAll(listFilesForFolder(file, file.getName()));
			} else if (file.getName().endsWith(".png")) {
				screenshots.add(file.getName());
			} else if (file.length() == 0) {
				LOGGER.info("no samples in " + file);
			} else if (file.getName().equals("CpuStats.txt")) {
				// The list's elements are, in order, the per-sample CPU, the average CPU, the
				// per-sample threads and the average threads.
				ArrayList cpu = CpuParser.parseCputoJSON(file.getPath(), packageName);
				widget.put("cpu", cpu.get(0));
				widget.put("averagecpu", cpu.get(1));
				widget.put("thread", cpu.get(2));
				widget.put("averagethread", cpu.get(3));
			} else if (file.getName().equals("MemoryStats.txt")) {
				ArrayList memory = MemoryParser.parseMemorytoJSON(file.getPath(), packageName);
				widget.put("memory", memory.get(0));
				widget.put("averagememory", memory.get(1));
			} else if (file.getName().equals("Netstats.txt")) {
				ArrayList network = NetworkParser.parseNetworkToJSON(file.getPath(), uid);
				widget.put("network", network.get(0));
				widget.put("averagenetwork", network.get(1));
			} else if (file.getName().equals("GpuStats.txt")) {
				widget.put("gpu", GPUParser.parseGputoJSON(file.getPath(), packageName));
			}
		}
		// A folder with only subfolders or unmatched files, such as a report root, adds no entry
		// of its own.
		if (!widget.isEmpty() || !screenshots.isEmpty()) {
			widget.put("widget", name);
			widget.put("screenshots", screenshots);
			widgets.add(widget);
			LOGGER.info("individual metrics of " + name);
		}
		return widgets;
	}
}
