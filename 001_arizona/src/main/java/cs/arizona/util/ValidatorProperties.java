package cs.arizona.util;

import java.io.FileInputStream;
import java.util.Properties;

public class ValidatorProperties
{
  private Properties propTable;
  private static ValidatorProperties validatorProperties;

  private ValidatorProperties()
  {
    // Fixed absolute location, read only once, when the single instance is created.
    String fileName = "//cs//projects//tau//working//exampleuser//checkout//tXSchema//etc//properties.txt";
    try
    {
      propTable = new Properties();
      FileInputStream in = new FileInputStream(fileName);
      propTable.load(in);
      in.close();
    } catch (Exception e)
    {
      // Any load failure only prints this message; the table stays empty, so getProperty returns
      // null.
      System.out.println("Unable to open Properties file: " + fileName);
    }
  }

  public static ValidatorProperties getInstance()
  {
    // Created on the first call and reused afterwards.
    if (null == validatorProperties)
    {
      validatorProperties = new ValidatorProperties();
    }
    return validatorProperties;
  }

  public String getProperty(String name)
  {
    return propTable.getProperty(name);
  }
}
