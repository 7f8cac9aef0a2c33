/*
 * Converts plain-text device dumps into json-simple objects through static methods that share no
 * state besides the logger. phoneInfo scans a property dump for a fixed set of key substrings and
 * uses parseValues to split each hit at its colons and rewrite dots in the key. parseAppPhoneInfo
 * wraps that result under "phone" next to an empty "app" object. appinfo separately walks a
 * manifest-style dump, keeping the last value seen for each scalar attribute, decoding
 * "0x"-prefixed numbers and collecting permission and activity names. pathName builds a manifest
 * file path from tempfiles.json, and parseAppPhoneInfo calls neither it nor appinfo.
 */
package com.melnodex.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * json-simple's JSONObject and JSONArray are raw HashMap and ArrayList subclasses, so every put
 * and add below would otherwise raise an unchecked warning.
 */
@SuppressWarnings("unchecked")

public class AppPhoneInfoParser {

	private static final Logger LOGGER = Logger.getLogger(AppPhoneInfoParser.class);

	/**
	 * Any IOException from phoneInfo propagates, including FileNotFoundException when the named
	 * file does not exist.
	 */
	public static JSONObject parseAppPhoneInfo(String phoneinfoname) throws IOException {

		// get phone Info object
		JSONObject phoneInfo = phoneInfo(phoneinfoname);
		// App Info object stays empty
		JSONObject appinfo = new JSONObject();

		JSONObject obj = new JSONObject();

		// The "app" entry is always an empty object here because appinfo is not invoked on this
		// path.
		obj.put("phone", phoneInfo);
		obj.put("app", appinfo);

		return obj;
	}

	/**
	 * Returns the manifest path named by tempfiles.json, which is resolved against the JVM's
	 * working directory rather than any configured folder.
	 */
	public static String pathName() {
		BufferedReader br = null;
		FileReader fr = null;

		try {
			// A missing file is logged and rethrown unchecked, so callers need no throws clause.
			fr = new FileReader(new File("tempfiles.json"));
		} catch (FileNotFoundException e3) {
			e3.printStackTrace();
			LOGGER.info("error", e3);
			throw new UncheckedIOException(e3);
		}

		br = new BufferedReader(fr);

		String current = "";
		String json = "";
		// The try-with-resources closes br, and with it the FileReader. A read error is only
		// logged, so whatever text was read before it is still parsed below.
		try (BufferedReader reader = br) {
			while ((current = br.readLine()) != null) {
				json += current;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			LOGGER.info("error", e2);
		}

		JSONParser jp = new JSONParser();
		JSONObject jObj = null;
		String manifestname = null;
		try {
			// The top-level JSON value must be an object, or the cast throws ClassCastException. A
			// missing key turns into the text "null" in the path. For example, rootFolder
			// "/data/run" and usecaseanme "login" give "/data/run" + separator +
			// "loginmanifest.txt", with no separator before "manifest.txt".
			jObj = (JSONObject) jp.parse(json);
			manifestname = jObj.get("rootFolder") + File.separator + jObj.get("usecaseanme") + "manifest.txt";
		} catch (ParseException e1) {
			e1.printStackTrace();
			LOGGER.info("error", e1);
			throw new IllegalStateException(e1);
		}

		return manifestname;

	}

	/**
	 * Reads the file at path and returns its fields, using "" or 0 for any attribute never seen.
	 * The reader is closed even when parsing throws.
	 */
	public static JSONObject appinfo(String path) throws IOException {

		File srcFile = new File(path);
		JSONObject obj = new JSONObject();
		JSONArray manifestObject = new JSONArray();

		FileReader fr = new FileReader(srcFile);
		BufferedReader br = new BufferedReader(fr);

		String versname = "";
		String versvalue = "";

		String packval = "";

		String plbncode = "";

		String plbname = "";

		String SdkVer = "";
		String tarSdkVer = "";
		int SdkVerval = 0;
		int tarSdkVerval = 0;

		String debug = "";
		int debugval = 0;

		String Backup = "";
		int Backupval = 0;

		String st;
		JSONArray perm_arr = new JSONArray();
		JSONArray activity_arr = new JSONArray();

		try {
		// Each line is handled only by the first branch whose substring it contains, so the branch
		// order matters. The permission, activity and intent-filter branches read extra lines
		// themselves, and those lines never reach this chain.
		while ((st = br.readLine()) != null) {

			if (st.contains("versionName")) {

				// Keeps the fourth ':' piece. For a line such as A:
				// android:versionName(0x0101021c)="1.0" (Raw: "1.0"), that piece is the quoted
				// value followed by ')', which cleans to 1.0. A line with fewer than four pieces
				// throws NoSuchElementException.
				StringTokenizer strtkn = new StringTokenizer(st, ":");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = versvalue.replace(" ", "");
				versvalue = versvalue.replace("\"", "");
				versname = versvalue.replace(")", "");
			}

			else if (st.contains("A: package")) {
				// Keeps the third ':' piece with spaces, quotes and ')' removed. For A:
				// package="com.x" (Raw: "com.x"), that gives com.x.
				StringTokenizer strtkn = new StringTokenizer(st, ":");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = versvalue.replace(" ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				packval = versvalue;
			} else if (st.contains("platformBuildVersionCode")) {

				// Uses the same third-piece rule as the package branch, and the result stays a
				// string rather than being decoded.
				StringTokenizer strtkn = new StringTokenizer(st, ":");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = versvalue.replace(" ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				plbncode = versvalue;
			}

			else if (st.contains("platformBuildVersionName")) {

				StringTokenizer strtkn = new StringTokenizer(st, ":");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = versvalue.replace(" ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				plbname = versvalue;
			}

			else if (st.contains("minSdkVersion")) {

				// Splits on ')' instead of ':'. For A: android:minSdkVersion(0x0101020c)=(type
				// 0x10)0x15, the third piece is 0x15, which the loop below decodes to 21.
				StringTokenizer strtkn = new StringTokenizer(st, ")");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();

				versvalue = versvalue.replace(" ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				SdkVer = versvalue;

				// hex value after the "0x" prefix
				String digits = "0123456789ABCDEF";
				int val = 0;

				// Skips the first two characters, taken as the "0x" prefix, and accumulates
				// base-16 digits case-insensitively: 1*16+5 = 21. A character outside the digit
				// set adds -1, a string of two characters or fewer gives 0, and more than eight
				// hex digits wrap around in int arithmetic.
				for (int i = 0; i < SdkVer.length() - 2; i++) {
					char c = Character.toUpperCase(SdkVer.charAt(i + 2));
					int d = digits.indexOf(c);
					val = 16 * val + d;
				}
				SdkVerval = val;
			}

			else if (st.contains("targetSdkVersion")) {
				// Uses the same ')' split and hex decoding as minSdkVersion, so a value of 0x1c is
				// stored as 28.
				StringTokenizer strtkn = new StringTokenizer(st, ")");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = versvalue.replace(" ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				tarSdkVer = versvalue;

				String digits = "0123456789ABCDEF";
				int val = 0;

				for (int i = 0; i < tarSdkVer.length() - 2; i++) {
					char c = Character.toUpperCase(tarSdkVer.charAt(i + 2));
					int d = digits.indexOf(c);
					val = 16 * val + d;
				}
				tarSdkVerval = val;
			}

			else if (st.contains("uses-permission")) {
				JSONObject perm_obj = new JSONObject();
				// The permission name must be on the very next line. At end of file readLine
				// returns null and contains throws NullPointerException. If that line is not a
				// name line, no entry is added and the consumed line is not checked against the
				// other branches.
				String st1 = br.readLine();
				String keyval = "";
				if (st1.contains("A: android:name")) {

					// Keeps the fourth ':' piece. For A:
					// android:name(0x01010003)="android.permission.INTERNET" (Raw: ...), the
					// result is android.permission.INTERNET.
					StringTokenizer strtkn = new StringTokenizer(st1, ":");
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = versvalue.replace(" ", "");
					versvalue = versvalue.replace("\"", "");
					versvalue = versvalue.replace(")", "");
					keyval = versvalue;
					perm_obj.put("Permission Name", keyval);
					perm_arr.add(perm_obj);
				}
			}

			else if (st.contains("debuggable")) {
				// Writes the raw line to stdout and logs it at both info and debug level before
				// parsing.
				System.out.println(st);
				LOGGER.info(st);
				LOGGER.debug(st);

				StringTokenizer strtkn = new StringTokenizer(st, ")");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				// Spaces are not stripped here, unlike the other branches, so the third ')' piece
				// goes to the hex loop after only quotes and ')' are removed. For example, 0xff
				// decodes to 255.
				versvalue = versvalue.replace("=(type ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				debug = versvalue;

				String digits = "0123456789ABCDEF";
				int val = 0;

				for (int i = 0; i < debug.length() - 2; i++) {
					char c = Character.toUpperCase(debug.charAt(i + 2));
					int d = digits.indexOf(c);
					val = 16 * val + d;
				}
				debugval = val;
			}

			else if (st.contains("allowBackup")) {

				// Parsed and decoded exactly like debuggable, so a piece of 0x0 yields 0.
				StringTokenizer strtkn = new StringTokenizer(st, ")");
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = strtkn.nextToken();
				versvalue = versvalue.replace("=(type ", "");
				versvalue = versvalue.replace("\"", "");
				versvalue = versvalue.replace(")", "");
				Backup = versvalue;

				String digits = "0123456789ABCDEF";
				int val = 0;

				for (int i = 0; i < Backup.length() - 2; i++) {
					char c = Character.toUpperCase(Backup.charAt(i + 2));
					int d = digits.indexOf(c);
					val = 16 * val + d;
				}
				Backupval = val;
			}

			else if (st.contains("E: activity (line=")) {

				// Adds one entry for every activity line, whichever branch runs. When the next
				// line is not a name line, the branch skips it and parses the line after it
				// instead.
				String st1 = br.readLine();
				JSONObject activity_obj = new JSONObject();
				String keyval = "";
				if (st1.contains("A: android:name")) {

					// Keeps the third '(' piece. For A: android:name(0x01010003)="com.x.Main"
					// (Raw: "com.x.Main"), the third piece is Raw: "com.x.Main"), which cleans to
					// Raw:com.x.Main.
					StringTokenizer strtkn = new StringTokenizer(st1, "(");
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = versvalue.replace(" ", "");
					versvalue = versvalue.replace("\"", "");
					versvalue = versvalue.replace(")", "");
					keyval = versvalue;
					activity_obj.put("Activity Name", keyval);

				} else {

					st1 = br.readLine();

					StringTokenizer strtkn = new StringTokenizer(st1, "(");
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = versvalue.replace(" ", "");
					versvalue = versvalue.replace("\"", "");
					versvalue = versvalue.replace(")", "");
					keyval = versvalue;
					activity_obj.put("Activity Name", keyval);
				}
				activity_arr.add(activity_obj);

			}

			else if (st.contains("E: intent-filter")) {

				// Discards the line right after the intent-filter marker and checks the second
				// one. Results go into the same Activities array under the same "Activity Name"
				// key.
				String st1 = br.readLine();
				st1 = br.readLine();

				JSONObject activity_obj = new JSONObject();
				String keyval = "";

				if (st1.contains("A: android:name")) {

					StringTokenizer strtkn = new StringTokenizer(st1, "(");
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = versvalue.replace(" ", "");
					versvalue = versvalue.replace("\"", "");
					versvalue = versvalue.replace(")", "");
					keyval = versvalue;
					activity_obj.put("Activity Name", keyval);

				} else {

					st1 = br.readLine();

					// This fallback takes the second ':' piece, the text between the first and
					// second colons, instead of the third '(' piece used above.
					StringTokenizer strtkn = new StringTokenizer(st1, ":");
					versvalue = strtkn.nextToken();
					versvalue = strtkn.nextToken();
					versvalue = versvalue.replace(" ", "");
					versvalue = versvalue.replace("\"", "");
					versvalue = versvalue.replace(")", "");
					keyval = versvalue;
					activity_obj.put("Activity Name", keyval);
				}
				activity_arr.add(activity_obj);

			}
		}
		} finally {
			// Closing the BufferedReader also closes the FileReader it wraps.
			br.close();
		}

		// Text fields are stored as strings and the hex-decoded fields as Integers. The two arrays
		// keep the order in which entries appeared in the file.
		obj.put("versionName", versname);
		obj.put("package", packval);
		obj.put("platformBuildVersionCode", plbncode);
		obj.put("platformBuildVersionName", plbname);
		obj.put("minSdkVersion", SdkVerval);
		obj.put("targetSdkVersion", tarSdkVerval);
		obj.put("uses-permission", perm_arr);
		obj.put("debuggable", debugval);
		obj.put("allowBackup", Backupval);
		obj.put("Activities", activity_arr);

		// Prints the whole result to stdout on every call.
		System.out.println("objjjjj" + obj);
		return obj;

	}

	/**
	 * Method Parse PhoneInfo Metrics and returns them as a JSON object
	 * 
	 * @param str
	 *            path of the file to read. List of Metrics Keys >>>
	 *            dalvik.vm.heapgrowthlimit,dalvik.vm.heapmaxfree,dalvik.vm.heapminfree
	 *            dalvik.vm.heapsize,dalvik.vm.heapstartsize,gsm.operator.iso-country,
	 *            gsm.sim.operator.alpha,persist.sys.timezone,ro.boot.dualsim,ro.product.ram
	 *            ro.boot.storage,ro.build.version.release
	 *            ro.build.version.sdk,ro.product.model,ro.core_ctl_max_cpu / $
	 *            character is replaced for all "." of the keyType.
	 * 
	 * @throws IOException
	 */
	public static JSONObject phoneInfo(String str) throws IOException {

		// The reader is opened before the try block, so a missing file throws
		// FileNotFoundException with nothing left to close.
		File appPhoneInfo = new File(str);
		BufferedReader br = new BufferedReader(new FileReader(appPhoneInfo));
		String sCurrentLine;
		JSONObject appInfo = new JSONObject();

		try {
		// The checks are independent ifs that match a key anywhere in the line. The stored key is
		// whatever precedes the first colon, not the searched literal. A line matching two
		// patterns is parsed twice into the same entry, and a repeated key keeps its last value.
		while ((sCurrentLine = br.readLine()) != null) {

			if (sCurrentLine.contains("dalvik.vm.heapgrowthlimit")) {

				// For "ro.product.model:Pixel", the entry is key ro$product$model with value
				// Pixel. Only the ends of the line are trimmed, so "key: v" stores " v". A line
				// with no colon, or nothing after its colon, throws ArrayIndexOutOfBoundsException
				// at keyValue[1].
				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				// The "{}" is literal text in a concatenated string. log4j 1.x Logger.info(Object)
				// does no placeholder substitution.
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}
			if (sCurrentLine.contains("dalvik.vm.heapmaxfree")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}
			if (sCurrentLine.contains("dalvik.vm.heapminfree")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("dalvik.vm.heapsize")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("dalvik.vm.heapstartsize")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("gsm.operator.iso-country")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("gsm.sim.operator.alpha")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("persist.sys.timezone")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.boot.dualsim")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.product.ram")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.boot.storage")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.build.version.release")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.build.version.sdk")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.product.model")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}

			if (sCurrentLine.contains("ro.core_ctl_max_cpu")) {

				String keyValue[] = parseValues(sCurrentLine.trim());
				appInfo.put(keyValue[0], keyValue[1]);
				System.out.println(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.info(keyValue[0] + "{}" + keyValue[1]);
				LOGGER.debug(keyValue[0] + "{}" + keyValue[1]);
			}
		}
		} finally {
			br.close();
		}

		return appInfo;

	}

	/**
	 * Method Splits the Key Type and Value and also appends $ instead of "."
	 * in the Key Type
	 * 
	 * @param line
	 * @return array of parsed values
	 */
	public static String[] parseValues(String line) {
		// split treats ":" as a regex and drops trailing empty strings, so "a.b:" yields one
		// element and "a:b:c" yields three, of which callers read only the first two.
		String temp[] = line.split(":");

		String value = "";
		// Copies the key one character at a time, writing '$' for each '.'. For example, "a.b.c:1"
		// returns ["a$b$c", "1"].
		for (int i = 0; i < temp[0].length(); i++) {

			if (temp[0].charAt(i) != '.')
				value += temp[0].charAt(i);
			else
				// append $ instead of .
				value += '$';

		}
		// Only the first element is rewritten, and the same array is returned with any later
		// pieces unchanged.
		temp[0] = value;
		return temp;

	}

}
