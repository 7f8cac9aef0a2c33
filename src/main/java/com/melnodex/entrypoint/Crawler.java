/*
 * Crawls an Android application through an Appium driver, treating each distinct screen as a stack
 * of clickable widgets and working through them until none remain or a configured time limit
 * passes. prestart must run first: it records the launch screen under a key of the form activity_1
 * and then calls start. Each loop pass identifies the current screen with
 * getCurrentActivityWidgets, which either matches the page source against stored snapshots in
 * fullScreenWidgets or registers a new numbered sub-screen. It then pops one widget from that
 * screen's stack in navigatingWidgets and types into it or clicks it. Every action is wrapped by
 * folderCreationWork, startIndividualMetrics and stopIndividualMetrics, which write a small JSON
 * descriptor, take before and after screenshots and collect metrics, with folderOrderControl
 * numbering the actions.
 */
package com.melnodex.entrypoint;

import com.melnodex.metrics.GPUIndividual;
import com.melnodex.metrics.ScreenshotUtility;
import com.melnodex.parsers.XmlParser;
import com.melnodex.utilities.CurrentPackage;
import com.melnodex.utilities.UIObject;

import io.appium.java_client.android.AndroidDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.simple.JSONObject;
import org.openqa.selenium.WebElement;

public class Crawler {
	String initialLaunchActivity;
	String currentActivity;
	String firstActivityWidgets;
	/**
	 * Set when the foreground package differs from the application package and back is pressed
	 * once; if the next pass is still outside the app the crawl stops, and the flag is cleared as
	 * soon as the app is in front again.
	 */
	Boolean outsideInside=false;
	XmlParser xmlparser=new XmlParser();
    /**
     * Sequence number written into timelyfiles.json for each action; it starts at 1 and rises by
     * one only when stopIndividualMetrics reaches its last step without an exception.
     */
    public int folderOrderControl=1;
	/**
	 * Maps a raw activity name to the sub-screen keys seen for it, e.g. "Main" to ["Main_1",
	 * "Main_2"] when one activity showed two layouts that did not match each other; list order is
	 * the order in which getSubActivityName tries them.
	 */
	HashMap<String, ArrayList<String>> trackActivity_SubActivity = new HashMap<String, ArrayList<String>>();
	/**
	 * Widgets still to be acted on, keyed by sub-screen key; start pops from these stacks and
	 * loops until this map is empty. LinkedHashMap keeps discovery order, so the screen dump in
	 * start lists screens in the order they were found.
	 */
	LinkedHashMap<String, Stack<UIObject>> navigatingWidgets = new LinkedHashMap<String, Stack<UIObject>>();
	/**
	 * Widgets already typed into or clicked, per sub-screen key, filled by addToCompletedList and
	 * read by containsHashkey and the completed-screens dump in start.
	 */
	LinkedHashMap<String, Stack<UIObject>> completedWidgets = new LinkedHashMap<String, Stack<UIObject>>();
	/**
	 * Snapshot of each sub-screen's widgets, used by getSubActivityName to recognise a screen
	 * again. Each entry is put together with its navigatingWidgets entry and is the same Stack
	 * instance, so widgets popped in start disappear from this snapshot too, and later comparisons
	 * run against the widgets not yet acted on.
	 */
	LinkedHashMap<String, Stack<UIObject>> fullScreenWidgets = new LinkedHashMap<String, Stack<UIObject>>();
	private final static Logger LOGGER = Logger.getLogger(Crawler.class);
	Crawler(){
		
		// The properties file path is relative, so it is resolved against the process working
		// directory and the logging setup depends on where the crawler is started.
		PropertyConfigurator.configure("log4j.properties");
	}
	/**
	 * Queries the driver on every call rather than caching, so two calls in one method can return
	 * different activities while the app is in transition.
	 */
	public String getCurrentActivity(AndroidDriver<WebElement> driver) {
		return driver.currentActivity();
	}

	/**
	 * Seeds the crawl with whatever screen the app shows when called, then runs start; calling
	 * start without this leaves navigatingWidgets empty, so its loop would not run at all.
	 */
	public void prestart(AndroidDriver<WebElement> driver) {
		
		System.out.println("------------------------Prestarting Progress----------------------");
		LOGGER.info("------------------------Prestarting Progress----------------------");
		LOGGER.debug("------------------------Prestarting Progress----------------------");
		System.out.println("First Activity Name:" + getCurrentActivity(driver) + "_" + 1);
		LOGGER.info("First Activity Name:" + getCurrentActivity(driver) + "_" + 1);
		LOGGER.debug("First Activity Name:" + getCurrentActivity(driver) + "_" + 1);
		ArrayList<String> arrayList = new ArrayList<String>();

		// The list is empty here, so size() + 1 is 1 and the first key is e.g. "MainActivity_1",
		// matching the keys used in the two maps below.
		arrayList.add(getCurrentActivity(driver) + "_" + (arrayList.size() + 1));
		trackActivity_SubActivity.put(getCurrentActivity(driver), arrayList);
		// One parsed stack is stored in both maps, which is what ties navigatingWidgets and
		// fullScreenWidgets together for this screen.
		Stack<UIObject> screenWidgets = xmlparser.getClickableWidgets(driver.getPageSource());
		navigatingWidgets.put(getCurrentActivity(driver) + "_" + arrayList.size(), screenWidgets);
		fullScreenWidgets.put(getCurrentActivity(driver) + "_" + arrayList.size(), screenWidgets);
		System.out.println("------------------------Prestarting Completed----------------------");
		LOGGER.info("------------------------Prestarting Completed----------------------");
		LOGGER.debug("------------------------Prestarting Completed----------------------");
		// Waits the configured click delay before the first action so the launch screen can
		// settle.
		sleepThread();
		start(driver);

	}

	/**
	 * Pauses for the clicktime property read as milliseconds; only InterruptedException is caught,
	 * so a value that is not a number throws NumberFormatException to the caller.
	 */
	public void sleepThread() {

		try {
			Thread.sleep(Long.parseLong(PropertyLoader.getInstance().clicktime));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public void start(AndroidDriver<WebElement> driver) {
		try {

			System.out.println(
					"------------------------------Starting Crawling Of the App---------------------------------");
			LOGGER.info(
					"------------------------------Starting Crawling Of the App---------------------------------");
			LOGGER.debug(
					"------------------------------Starting Crawling Of the App---------------------------------");
			// The four duration properties are combined into one deadline in milliseconds measured
			// from the moment crawling starts.
			long hours = Long.parseLong(PropertyLoader.getInstance().durationtimehr);
			long minutes = Long.parseLong(PropertyLoader.getInstance().durationtimemin);
			long seconds = Long.parseLong(PropertyLoader.getInstance().durationtimesec);
			long milliseconds = Long.parseLong(PropertyLoader.getInstance().durationtimemilli);
			// Example: 0 hours, 5 minutes, 30 seconds and 250 ms give ((0*60+5)*60+30)*1000+250 =
			// 330250 ms.
			long time = ((hours * 60 + minutes) * 60 + seconds) * 1000 + milliseconds;
			long timeToCrawl = System.currentTimeMillis() + time;
			// The deadline is checked only at the top of each pass, so a pass that has begun
			// finishes its single action and sleep before the limit takes effect.
			while (navigatingWidgets.size() != 0) {
				if (System.currentTimeMillis() > timeToCrawl) {
					System.out.println("Exceeded Default Crawling Time");
					LOGGER.info("Exceeded Default Crawling Time");
					LOGGER.debug("Exceeded Default Crawling Time");
					break;
				}
				System.out.println("************Navigating Screens*************");
				LOGGER.info("************Navigating Screens*************");
				LOGGER.debug("************Navigating Screens*************");
				Set<String> set = navigatingWidgets.keySet();
				for (String screenVal : set) {
					System.out.println("ScreenName:" + screenVal);
					LOGGER.info("ScreenName:" + screenVal);
					LOGGER.debug("ScreenName:" + screenVal);
				}
				System.out.println("************ Closing Navigating Screens*************");
				LOGGER.info("************ Closing Navigating Screens*************");
				LOGGER.debug("************ Closing Navigating Screens*************");
				System.out.println("************Completed Screens*************");
				LOGGER.info("************Completed Screens*************");
				LOGGER.debug("************Completed Screens*************");
				Set<String> set1 = completedWidgets.keySet();
				for (String screenVal : set1) {
					System.out.println("ScreenName:" + screenVal);
					LOGGER.info("ScreenName:" + screenVal);
					LOGGER.debug("ScreenName:" + screenVal);
				}
				System.out.println("************ Closing Completed Screens*************");
				LOGGER.info("************ Closing Completed Screens*************");
				LOGGER.debug("************ Closing Completed Screens*************");
				// First pass outside the application presses back and re-checks on the next pass
				// instead of acting on a foreign screen.
				if (!getCurrentPackage().equals(EntryPoint.applicationPackage)) {
					if (!outsideInside) {
						outsideInside=true;
						System.out.println("Going Out Of Current Application Clicking Back");
						LOGGER.info("Going Out Of Current Application Clicking Back");
						LOGGER.debug("Going Out Of Current Application Clicking Back");
						driver.navigate().back();
						continue;
					}
					// Reached only when the previous pass already pressed back from outside the
					// app, so a second consecutive pass outside ends the crawl.
					if (outsideInside) {
						System.out.println("Tried Back Not Goind Back Exitting");
						LOGGER.info("Tried Back Not Goind Back Exitting");
						LOGGER.debug("Tried Back Not Goind Back Exitting");
						break;
					}
				}
				else if(outsideInside) {
					// Back inside the app, so a later excursion outside gets its own single back
					// attempt.
					outsideInside=false;
				}

				// Resolves the live screen to a sub-screen key, registering a new key and widget
				// stack when the page matches none of the stored snapshots for this activity.
				String activityName = getCurrentActivityWidgets(getCurrentActivity(driver),
						driver.getPageSource());

				if (containsHashkey(activityName)) {
					driver.navigate().back();
					continue;
				}

				// lastIn is null when a key's stack was exhausted and removed earlier but the page
				// still matched that snapshot; either case means the screen is done, so its entry
				// is dropped and back returns to the screen that led here.
				Stack<UIObject> lastIn = navigatingWidgets.get(activityName);
				if (lastIn == null || lastIn.size() == 0) {
					navigatingWidgets.remove(activityName);
					driver.navigate().back();
				} else {
					// Popped before the attempt, so a widget whose XPath finds nothing or whose
					// action throws is never retried.
					UIObject objectToClick = lastIn.pop();
					try {

						// Locator priority: non-blank text uses the name XPath, otherwise a
						// non-blank resource id uses the id XPath, otherwise a non-blank index
						// uses the index XPath; each branch then picks among the same four
						// actions.
						if (objectToClick.getText() != null && !objectToClick.getText().trim().equals("")) {

							// When the XPath matches nothing on the live screen the widget is
							// dropped with no action, no metrics and no order increment.
							if (!driver.findElementsByXPath(objectToClick.getXpathName()).isEmpty()) {

								// An EditText whose text contains "user" or "email" in any case
								// receives EntryPoint.UserName, e.g. a field showing "Email
								// address".
								if (objectToClick.getClassname().contains("EditText")
										&& (objectToClick.getText().toLowerCase().contains("user")
												|| objectToClick.getText().toLowerCase().contains("email"))) {
									System.out.println("Typing UserName by XPathName");
									LOGGER.info("Typing UserName by XPathName");
									LOGGER.debug("Typing UserName by XPathName");
									// Same sequence for every action: write the descriptor, take
									// the before screenshot and start metrics, act, record the
									// widget as completed, stop metrics with the after screenshot,
									// then wait the click delay.
									folderCreationWork(objectToClick.getXpathName(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathName())
											.sendKeys(EntryPoint.UserName);
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} else if (objectToClick.getClassname().contains("EditText")
										&& (objectToClick.getPassword().contains("true"))) {
									System.out.println("Typing PassWord by XPathName");
									LOGGER.info("Typing PassWord by XPathName");
									LOGGER.debug("Typing PassWord by XPathName");
									folderCreationWork(objectToClick.getXpathName(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathName())
											.sendKeys(EntryPoint.Password);
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} else if (objectToClick.getClassname().contains("EditText")) {
									System.out.println("Typing RandomText by XPathName");
									LOGGER.info("Typing RandomText by XPathName");
									LOGGER.debug("Typing RandomText by XPathName");
									folderCreationWork(objectToClick.getXpathName(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathName())
											.sendKeys("Random Text");
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} else {
									System.out.println("Clicking Using Xpath Name:" + objectToClick.getXpathName());
									LOGGER.info("Clicking Using Xpath Name:" + objectToClick.getXpathName());
									LOGGER.debug("Clicking Using Xpath Name:" + objectToClick.getXpathName());
									folderCreationWork(objectToClick.getXpathName(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathName()).click();
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								}
							}

						} else if (objectToClick.getResource_id() != null
								&& !objectToClick.getResource_id().trim().equals("")) {
							if (!driver.findElementsByXPath(objectToClick.getXpathID()).isEmpty()) {

								// The username test here looks at the resource id, e.g. an id
								// containing "username_field".
								if (objectToClick.getClassname().contains("EditText")
										&& (objectToClick.getResource_id().toLowerCase().contains("user")
												|| objectToClick.getResource_id().toLowerCase().contains("email"))) {
									System.out.println("Typing UserName by XPathID");
									LOGGER.info("Typing UserName by XPathID");
									LOGGER.debug("Typing UserName by XPathID");
									folderCreationWork(objectToClick.getXpathID(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathID())
											.sendKeys(EntryPoint.UserName);
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} 
								else if (objectToClick.getClassname().contains("EditText")
										&& (objectToClick.getPassword().contains("true"))) {
									System.out.println("Typing Password by XPathID-------------");
									LOGGER.info("Typing Password by XPathID-------------");
									LOGGER.debug("Typing Password by XPathID-------------");
									System.out.println(objectToClick.getXpathID());
									LOGGER.info(objectToClick.getXpathID());
									LOGGER.debug(objectToClick.getXpathID());
									folderCreationWork(objectToClick.getXpathID(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathID())
											.sendKeys(EntryPoint.Password);
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} 
								else if (objectToClick.getClassname().contains("EditText")) {
									System.out.println("Typing Random Text by XPathID");
									LOGGER.info("Typing Random Text by XPathID");
									LOGGER.debug("Typing Random Text by XPathID");
									folderCreationWork(objectToClick.getXpathID(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathID())
											.sendKeys("Random Text");
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} else {
									System.out.println("Clicking Using Xpath Id:" + objectToClick.getXpathID());
									LOGGER.info("Clicking Using Xpath Id:" + objectToClick.getXpathID());
									LOGGER.debug("Clicking Using Xpath Id:" + objectToClick.getXpathID());
									folderCreationWork(objectToClick.getXpathID(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathID()).click();
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								}

							}
						} else if (objectToClick.getIndex() != null && !objectToClick.getIndex().trim().equals("")) {
							if (!driver.findElementsByXPath(objectToClick.getXpathIndex()).isEmpty()) {

								if (objectToClick.getClassname().contains("EditText") && (objectToClick
										.getIndex().toLowerCase().contains("user")
										|| objectToClick.getIndex().toLowerCase().contains("email"))) {
									System.out.println("Typing UserName by XPathIndex");
									LOGGER.info("Typing UserName by XPathIndex");
									LOGGER.debug("Typing UserName by XPathIndex");
									folderCreationWork(objectToClick.getXpathIndex(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathIndex())
											.sendKeys(EntryPoint.UserName);
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
									
								} else if (objectToClick.getClassname().contains("EditText")
										&& (objectToClick.getPassword().contains("true"))) {
									System.out.println("Typing Password by Xpath Index:");
									LOGGER.info("Typing Password by Xpath Index:");
									LOGGER.debug("Typing Password by Xpath Index:");
									folderCreationWork(objectToClick.getXpathIndex(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathIndex())
											.sendKeys(EntryPoint.Password);
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} else if (objectToClick.getClassname().contains("EditText")) {
									System.out.println("Typing Random Text by Xpath Index:");
									LOGGER.info("Typing Random Text by Xpath Index:");
									LOGGER.debug("Typing Random Text by Xpath Index:");
									folderCreationWork(objectToClick.getXpathIndex(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathIndex())
											.sendKeys("Random Text");
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								} else {
									System.out.println("Clicking Using Xpath Index:" + objectToClick.getXpathIndex());
									LOGGER.info("Clicking Using Xpath Index:" + objectToClick.getXpathIndex());
									LOGGER.debug("Clicking Using Xpath Index:" + objectToClick.getXpathIndex());
									folderCreationWork(objectToClick.getXpathIndex(), driver);
									GPUIndividual gpuIn=new GPUIndividual();
									MobileClinic timelyMetrics=startIndividualMetrics(driver, gpuIn);
									driver.findElementByXPath(objectToClick.getXpathIndex()).click();
									addToCompletedList(activityName, objectToClick);
									stopIndividualMetrics(driver, timelyMetrics, gpuIn);
									sleepThread();
								}

							}

						} else {
							// Element has no basic locator strategy; skip to the next one
							System.out.println(
									"Element Does Not have Basic Locator Strategy Like Resource-ID ,Name and Index So Kipping To Next Widget");
							LOGGER.info(
									"Element Does Not have Basic Locator Strategy Like Resource-ID ,Name and Index So Kipping To Next Widget");
							LOGGER.debug(
									"Element Does Not have Basic Locator Strategy Like Resource-ID ,Name and Index So Kipping To Next Widget");

						}

					} catch (Exception e) {
						System.out.println("Element Not Found Going For Next");
						LOGGER.error("Element Not Found Going For Next",e);
						e.printStackTrace();
					}

				}

			}

			System.out.println(
					"------------------------------Completed Crawling Of the App---------------------------------");
			LOGGER.info(
					"------------------------------Completed Crawling Of the App---------------------------------");
			LOGGER.debug(
					"------------------------------Completed Crawling Of the App---------------------------------");
		} catch (Exception e) {
			System.out.println("Exception In Crawling Start In Crawler Java");
			LOGGER.error("Exception In Crawling Start In Crawler Java",e);
		}

	}

	/**
	 * Overwrites timelyfiles.json in the working directory with one JSON object for the action
	 * about to run: application package, current activity stored under "currentpackage", the
	 * widget's XPath, the order number and the root folder. Each call replaces the previous
	 * content, and a write failure is only printed, so the action still goes ahead.
	 */
	@SuppressWarnings("unchecked")
	private void folderCreationWork(String widgetName, AndroidDriver<WebElement> driver) {
		
		JSONObject timely=new JSONObject(); 
		timely.put("packagename", EntryPoint.applicationPackage);
		timely.put("currentpackage",getCurrentActivity(driver));
		timely.put("widgetname", widgetName);
		// Written before stopIndividualMetrics increments the counter, so the descriptor carries
		// the number of the action about to run.
		timely.put("order", folderOrderControl);
		timely.put("rootFolder", EntryPoint.rootFolder);
		File f=new File("timelyfiles.json");
		FileWriter testfiles;
		try {
			testfiles = new FileWriter(f);
			testfiles.write(timely.toJSONString());
			testfiles.flush();
			testfiles.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Ends one action's measurement: startGPU on the GPUIndividual, stop the metrics collector,
	 * take screenshot 2, then increment folderOrderControl. An exception in an earlier step skips
	 * the increment, so the next action's descriptor reuses the same order number.
	 */
	private void stopIndividualMetrics(AndroidDriver<WebElement> driver, MobileClinic timelyMetrics,GPUIndividual gpuIn) {
		
		try {
			gpuIn.startGPU();
			timelyMetrics.stopMetrics(1L, false);
			ScreenshotUtility.getScreenshot(2);
			folderOrderControl++; 
		}catch(Exception e) {
			System.out.println("Error in stopping individual metrics");
			LOGGER.error("Error in stopping individual metrics",e);
			e.printStackTrace();
		}
	}
	/**
	 * Begins one action's measurement: screenshot 1, startMetrics on a new MobileClinic for the
	 * current activity, then resetGPU. The collector is returned even when a step throws, so
	 * stopIndividualMetrics always receives a non-null object.
	 */
	private MobileClinic startIndividualMetrics(AndroidDriver<WebElement> driver, GPUIndividual gpuIn) {
		System.out.println("before screenshot");
		LOGGER.info("before screenshot");
		LOGGER.debug("before screenshot");
		MobileClinic timelyMetrics=new MobileClinic();
		try {
			ScreenshotUtility.getScreenshot(1);
			System.out.println("after screenshot");
			LOGGER.info("after screenshot");
			LOGGER.debug("after screenshot");
			timelyMetrics.startMetrics(getCurrentActivity(driver), false, "na");

			System.out.println("Executing Timely Code");
			LOGGER.info("Executing Timely Code");
			LOGGER.debug("Executing Timely Code");
			gpuIn.resetGPU();
			
		}catch(Exception e) {
			System.out.println("Exception In starting Individual Metrics");
			LOGGER.error("Exception In starting Individual Metrics",e);
			e.printStackTrace();
		}
		return timelyMetrics;
		
	}
	/**
	 * Records a widget that has just been acted on under its sub-screen key; when the map is empty
	 * the first stack is created directly.
	 */
	private void addToCompletedList(String activityName, UIObject objectToClick) {
		if (completedWidgets.size() == 0) {
			Stack<UIObject> st = new Stack<UIObject>();
			st.push(objectToClick);
			completedWidgets.put(activityName, st);
		} else {
			if (containsHashkey(activityName)) {
				Stack<UIObject> st = completedWidgets.get(activityName);
				st.add(objectToClick);
				completedWidgets.remove(activityName);
				completedWidgets.put(activityName, st);
			} else {
				Stack<UIObject> st = new Stack<UIObject>();
				st.add(objectToClick);
				completedWidgets.put(activityName, st);
			}
		}

	}

	private boolean containsHashkey(String activityName) {
		Set<String> keys = completedWidgets.keySet();
		for (String key : keys) {
			if (activityName.trim().equals(key.trim())) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the sub-screen key for the live page. For a known activity it asks
	 * getSubActivityName for a matching stored snapshot; otherwise, or for an activity seen for
	 * the first time, it creates the next numbered key and stores freshly parsed widgets under it
	 * in both widget maps, so each new screen is queued for crawling.
	 */
	private String getCurrentActivityWidgets(String currentActivityName, String pageSource) {
		if (isCurrentActivityPresent(currentActivityName)) {

			ArrayList<String> currentActivityParts = trackActivity_SubActivity.get(currentActivityName);
			String subactivityName = getSubActivityName(currentActivityParts, pageSource);
			System.out.println("subActivityName" + subactivityName);
			LOGGER.info("subActivityName" + subactivityName);
			LOGGER.debug("subActivityName" + subactivityName);
			if (subactivityName != null) {
				return subactivityName;
			} else {
				System.out.println("Creating New SubActivity");
				LOGGER.info("Creating New SubActivity");
				LOGGER.debug("Creating New SubActivity");
				ArrayList<String> arrayList = trackActivity_SubActivity.get(currentActivityName);
				// Example: with ["Main_1", "Main_2"] stored, size() + 1 is 3, the list grows to
				// size 3 and the new key "Main_3" is built from that size below.
				arrayList.add(currentActivityName + "_" + (arrayList.size() + 1));
				trackActivity_SubActivity.remove(currentActivityName);
				trackActivity_SubActivity.put(currentActivityName, arrayList);
				Stack<UIObject> screenWidgets = xmlparser.getClickableWidgets(pageSource);
				navigatingWidgets.put(currentActivityName + "_" + arrayList.size(), screenWidgets);
				fullScreenWidgets.put(currentActivityName + "_" + arrayList.size(), screenWidgets);
				return currentActivityName + "_" + arrayList.size();
			}

		} else {
			// First sighting of this activity: same seeding as prestart, giving a key ending in
			// _1.
			ArrayList<String> arrayList = new ArrayList<String>();
			arrayList.add(currentActivityName + "_" + (arrayList.size() + 1));
			trackActivity_SubActivity.put(currentActivityName, arrayList);
			Stack<UIObject> screenWidgets = xmlparser.getClickableWidgets(pageSource);
			navigatingWidgets.put(currentActivityName + "_" + arrayList.size(), screenWidgets);
			fullScreenWidgets.put(currentActivityName + "_" + arrayList.size(), screenWidgets);
			return currentActivityName + "_" + arrayList.size();
		}
	}

	/**
	 * Parses the page into its own widget stack and compares it with each stored snapshot for this
	 * activity in list order; the first key whose snapshot passes checkScreenVsScreen is returned,
	 * keys with no snapshot are skipped, and null means no stored layout matched.
	 */
	private String getSubActivityName(ArrayList<String> currentActivityParts, String pageSource) {
		System.out.println("ArrayListSize:" + currentActivityParts.size());
		LOGGER.info("ArrayListSize:" + currentActivityParts.size());
		LOGGER.debug("ArrayListSize:" + currentActivityParts.size());
		XmlParser parser = new XmlParser();
		Stack<UIObject> currentStack = parser.getClickableWidgets(pageSource);// *Current Screen..Present in XML

		for (int listPointer = 0; listPointer < currentActivityParts.size(); listPointer++) {
			System.out.println("currentActivityParts:" + currentActivityParts.get(listPointer));
			LOGGER.info("currentActivityParts:" + currentActivityParts.get(listPointer));
			LOGGER.debug("currentActivityParts:" + currentActivityParts.get(listPointer));
			Set<String> keys = fullScreenWidgets.keySet();
			for (String screenVal : keys) {
				System.out.println("keys:" + screenVal);
				LOGGER.info("keys:" + screenVal);
				LOGGER.debug("keys:" + screenVal);
			}
			System.out.println("Comparing Screen with:" + currentActivityParts.get(listPointer));
			LOGGER.info("Comparing Screen with:" + currentActivityParts.get(listPointer));
			LOGGER.debug("Comparing Screen with:" + currentActivityParts.get(listPointer));
			Stack<UIObject> eachScreen = fullScreenWidgets.get(currentActivityParts.get(listPointer)); // *Getting
																										// Each
																										// Screen from
																										// HashMap Here
																										// The Key
																										// Gets Compared.
			if (eachScreen != null) {
				if (checkScreenVsScreen(currentStack, eachScreen)) {
					return currentActivityParts.get(listPointer);
				}
			}
		}
		return null;
	}

	/**
	 * Counts live widgets that have an exact text and resource-id match somewhere in the stored
	 * snapshot, then treats the screens as the same when that count equals the snapshot size or
	 * reaches three quarters of it with integer division. Example: a 10-widget snapshot gives
	 * 10*3/4 = 7, so 7 matching live widgets is a match and 6 is not.
	 */
	private boolean checkScreenVsScreen(Stack<UIObject> currentStack, Stack<UIObject> eachScreen) {
		ArrayList<UIObject> presentWidgets = new ArrayList<UIObject>();
		System.out.println("Enter Time Values:" + currentStack.size() + ":" + eachScreen.size());
		LOGGER.info("Enter Time Values:" + currentStack.size() + ":" + eachScreen.size());
		LOGGER.debug("Enter Time Values:" + currentStack.size() + ":" + eachScreen.size());
		for (int i = 0; i < currentStack.size(); i++) {
			boolean found = false;
			UIObject current = currentStack.elementAt(i);
			for (int j = 0; j < eachScreen.size(); j++) {
				UIObject old = eachScreen.elementAt(j);
				if (current.getText().equals(old.getText())) {
					if (current.getResource_id().equals(old.getResource_id())) {
						// The count is of live widgets, so several identical widgets on the live
						// page can all match one stored widget and each raise the count.
						presentWidgets.add(current);
						found = true;
						break;
					}
				}
			}
			// Unmatched widgets are only logged; they do not reduce the count.
			if (!found) {

				System.out.println("checking for text: " + current.getText());
				LOGGER.info("Enter Time Values:" + currentStack.size() + ":" + eachScreen.size());
				LOGGER.debug("Enter Time Values:" + currentStack.size() + ":" + eachScreen.size());
				System.out.println("checking for id: " + current.getResource_id());
				LOGGER.info("checking for id: " + current.getResource_id());
				LOGGER.debug("checking for id: " + current.getResource_id());

			}
		}
		System.out.println("Current Screen Widgets :" + eachScreen.size() + " against :" + presentWidgets.size());
		LOGGER.info("Current Screen Widgets :" + eachScreen.size() + " against :" + presentWidgets.size());
		LOGGER.debug("Current Screen Widgets :" + eachScreen.size() + " against :" + presentWidgets.size());
		// An empty snapshot, for instance one whose widgets were all popped in start, gives zero
		// for both sizes and so matches any page here.
		if (eachScreen.size() == presentWidgets.size()) {
			System.out.println("returning true as screen does  match");
			LOGGER.info("returning true as screen does  match");
			LOGGER.debug("returning true as screen does  match");
			return true;
		}

		else if ((eachScreen.size() == 0 && presentWidgets.size() == 0)) {

			System.out.println("returning false as screen does  match");
			LOGGER.info("returning false as screen does  match");
			LOGGER.debug("returning false as screen does  match");
			return false;
		}

		else if (presentWidgets.size() >= eachScreen.size() * 3 / 4) {
			return true;
		} else {
			System.out.println("returning false as screen does not match");
			LOGGER.info("returning false as screen does not match");
			LOGGER.debug("returning false as screen does not match");
			return false;
		}
	}

	/**
	 * Linear scan over the keys with equals, giving the same result as containsKey on the map.
	 */
	private boolean isCurrentActivityPresent(String currentActivityName) {
		Set<String> allActivityNames = trackActivity_SubActivity.keySet();
		for (String keyPointer : allActivityNames) {
			if (currentActivityName.equals(keyPointer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first element of CurrentPackage.dumpRunningActivity() as the foreground package
	 * that start compares with EntryPoint.applicationPackage; an empty list throws
	 * IndexOutOfBoundsException, which start's outer handler catches, ending the crawl.
	 */
	public String getCurrentPackage() {
		ArrayList<String> packageAndActivity=CurrentPackage.dumpRunningActivity();
		return packageAndActivity.get(0);
	}
}
