package cs.arizona.util;

import java.io.FileInputStream;
import java.util.Properties;

public class ValidatorProperties {
	private Properties propTable;
	
	private static  ValidatorProperties validatorProperties=null;
	//Singleton class
	private ValidatorProperties(){
		// The path is fixed here and cannot be configured.
		String xmlPropertiesFile = "//Users//jdoe//Documents//workspace//tXSchema//etc//properties.txt";
		try{
			propTable = new Properties();
			FileInputStream per = new FileInputStream (xmlPropertiesFile);
			propTable.load (per);
			per.close ();
	        }
		catch (Exception e) {
			System.out.println("Unable to open Properties file: "+xmlPropertiesFile);
	        }   
	}
	
	/**
	 * The file is read only on the first call.
	 */
	public static ValidatorProperties getInstance(){
		if(validatorProperties==null)
			validatorProperties= new ValidatorProperties();
		return validatorProperties;
	}
	
	public String getProperty(String key){
			return propTable.getProperty(key);
	}
}
