/*
 * Loads properties.txt from the class path once, on the first getInstance call, and answers key
 * lookups from that table afterwards.
 */
package cs.arizona.util;

import java.io.InputStream;
import java.util.Properties;

public class ValidatorProperties {
	private Properties propTable;
	
	private static  ValidatorProperties validatorProperties=null;
	//Singleton class
	private ValidatorProperties(){
		// Read from the class path; the build copies etc/properties.txt there.
		String xmlPropertiesFile = "properties.txt";
		try{
			propTable = new Properties();
			InputStream per = ValidatorProperties.class.getClassLoader().getResourceAsStream(xmlPropertiesFile);
			// If the resource is absent, per is null and load throws; the message is printed,
			// propTable stays empty, and getProperty returns null for every key.
			propTable.load (per);
			per.close ();
	        }
		catch (Exception e) {
			System.out.println("Unable to open Properties file: "+xmlPropertiesFile);
	        }   
	}
	
	public static ValidatorProperties getInstance(){
		if(validatorProperties==null)
			validatorProperties= new ValidatorProperties();
		return validatorProperties;
	}
	
	public String getProperty(String key){
			return propTable.getProperty(key);
	}
}
