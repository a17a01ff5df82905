/*
 * Supplies one cached Log4j logger under a fixed name and reconfigures Log4j from the file named
 * in the configuration. initLogger should run after the configuration is loaded, because before
 * that getLoggerFile returns its default file name.
 */
package fr.seltetix.watchdogkiosque.utils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class LoggerFactory {

    /**
     * Created on the first getLogger call and reused afterwards.
     */
    private static Logger logger=null;
    private static final String loggerName = "MultitechLoggerLog4j";
    private static String defaultUrl ="log4j.properties";

    public static Logger getLogger(){
        if (logger==null) {
            logger = LogManager.getLogger(loggerName);
        }
        return logger;
    }
    /**
     * Log4j initialisation.
     *
     */
    public static void initLogger() {
        File log4jFile=null;
        String url = Config.getInstance().getLoggerFile();
        System.out.println("url => "+url);
        if (url!=null) {
            getLogger().debug("InitServlet.initLogger() url = " + url);
            log4jFile = new File(url);
        } else {
            getLogger().debug("InitServlet.initLogger() default url = " + defaultUrl);
            log4jFile = new File(defaultUrl);
        }
        if (log4jFile!=null) {
            // The cast needs log4j-core as the Log4j implementation, otherwise it throws
            // ClassCastException.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            // this will force a reconfiguration
            context.setConfigLocation(log4jFile.toURI());
        }
        getLogger().debug("InitServlet.initLogger() logger balisesgps ok...");

    }

}
