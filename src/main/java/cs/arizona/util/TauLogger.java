package cs.arizona.util;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 
 * This is a simple logging library based on Apache's Log4j
 *
 */
public class TauLogger {
	public static Logger logger =Logger.getLogger( TauLogger.class );
    private static Boolean isInitialized;
    static {
        isInitialized=Boolean.FALSE;
    }
	/**
	 * Initializes the Logger. Only one initialization will take place at any
	 * instance.
	 * 
	 */
    public static void init(){
        // The reference comparison holds because only the Boolean constants are ever assigned.
        // Repeated calls add no second console appender.
        if(isInitialized==Boolean.FALSE){
            isInitialized = Boolean.TRUE;
            
            // Each entry prints "LOG [class::method]", then the indented message and a blank line.
            String layoutPatternString="LOG [%C::%M] %n";
            layoutPatternString += "    %m %n %n";
            PatternLayout layout = new PatternLayout(layoutPatternString);
            ConsoleAppender appender = new ConsoleAppender(layout);
            logger.addAppender(appender);
        }
        
    }
    

}
