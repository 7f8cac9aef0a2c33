/*
 * Holds one eagerly created instance that reads clinicconfig.properties from the working directory
 * once, at class initialization, and copies each key into a public String field. A key absent from
 * the file leaves its field null, and values stay raw strings that callers parse themselves, as
 * MobileClinic does with dbsearchtime. If the file cannot be read, the UncheckedIOException
 * escapes the static initializer, so the class fails to initialize with
 * ExceptionInInitializerError.
 */
package com.melnodex.entrypoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/*PropertyLoader to load all the required local information from the clinicconfig.properties property file */
public class PropertyLoader {

	public String dburl=null;
	public String dbuser=null;
	public String dbpassword=null;
	public String charles=null;
	public String charleslocation=null;
	public String charlesLoadTime=null;
	/**
	 * Source folder that MobileClinic copies into NFTmobile with xcopy.
	 */
	public String templatelocation = null;
	public String clicktime = null;
	public String durationtimehr = null;
	public String durationtimemin = null;
	public String durationtimesec = null;
	public String durationtimemilli = null;
	public String launchwaittime=null;
	/**
	 * Prefix of the RequestUrl that MobileClinic.createJSON builds.
	 */
	public String qaurl=null;
	/**
	 * Read as milliseconds by MobileClinic.reportWork before it searches Elasticsearch.
	 */
	public String dbsearchtime=null;
	
	/**
	 * The file is loaded here, before any getInstance call can return.
	 */
	private static  PropertyLoader propertyLoader = 	new  PropertyLoader();
	
	private PropertyLoader(){
		loadProperties();
	}
	
	public static PropertyLoader getInstance(){
		return propertyLoader;
	}
	
	private void loadProperties(){
		Properties prop = new Properties();
		InputStream input = null;

		try {

			// A relative name, so it resolves against the process's working directory.
			input = new FileInputStream("clinicconfig.properties");
			// load a properties file
			prop.load(input);

			// read the property values
			dburl=prop.getProperty("database.url");
			dbuser=prop.getProperty("database.username");
			dbpassword=prop.getProperty("database.password");
			charles=prop.getProperty("clinic.charles");
			charleslocation=prop.getProperty("clinic.charlespath");
			charlesLoadTime =prop.getProperty("clinic.charlesLoadTime");
			templatelocation = prop.getProperty("clinic.templatelocation");
			clicktime = prop.getProperty("clinic.clinictime");
			durationtimehr=prop.getProperty("clinic.durationtimehr");
			durationtimemin=prop.getProperty("clinic.durationtimemin");
			durationtimesec=prop.getProperty("clinic.durationtimesec");
			durationtimemilli=prop.getProperty("clinic.durationtimemilli");
			launchwaittime=prop.getProperty("clinic.launchwaittime");
			qaurl=prop.getProperty("clinic.qaurl");
			dbsearchtime=prop.getProperty("clinic.dbsearchtime");

		} catch (IOException ex) {
			ex.printStackTrace();
			// Wrapped so the private constructor and static initializer need no checked exception.
			throw new UncheckedIOException(ex);
		} finally {
			// Closing runs even when loading fails; a close failure is only printed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
