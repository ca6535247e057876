package no.quanevan.bankid.hat.constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.Stream;

/**
 * Class that is used as initializer and
 * provider of HAT properties.
 *
 */
public class HATProperties {

    /**
     * Stays null until initialize runs; get and set throw NullPointerException until then. Every
     * access goes through synchronized static methods, so all of them lock on the class.
     */
    private static Properties props = null;
    
    /**
     * Loads all HAT properties from files with file extension <code>*.props</code>.
     * 
     * @param directory The directory where the properties files are located.
     * @throws HATException If there was a problem loading/reading a properties file.
     */
    public static synchronized void initialize(File directory) throws HATException {
        // The old map is replaced before the directory is listed, so calling this again throws
        // away all earlier values, including any made through set.
        props = new Properties();
        // listFiles returns null if the directory does not exist or is not a directory. That case
        // is handled the same as an empty directory: props is left as an empty map, not null.
        File[] propertiesFiles = directory.listFiles(new PropertiesFilenameFilter());
        if (null == propertiesFiles || propertiesFiles.length == 0) {
            LogHelper.info("No properties files to load!");
            return;
        }

        // Files are loaded in the order listFiles returns them, which is not defined. If a key
        // appears in more than one file, whichever file loads last wins.
        for (int i = 0; i < propertiesFiles.length; i++) {
            loadPropertiesFile(propertiesFiles[i]);
        }
    }
    
    /**
     * Loads a properties file.
     * 
     * @param file The properties file to load.
     * @throws HATException If there is a problem with loading/reading the properties file.
     */
    private static synchronized void loadPropertiesFile(File file) throws HATException {
        FileInputStream in = null;
        try {
            // A missing file is only logged, not treated as an error. The directory may change
            // between listing and loading.
            if (null == file || !file.exists()) {
                LogHelper.info("File [" + file + "] does not exist!");
                return;
            } 
            // The file is read into its own map first, so a read that fails part-way adds none of
            // that file's keys. Files loaded earlier keep their keys.
            Properties currentFile = new Properties();
            in = new FileInputStream(file);
            currentFile.load(in);
            props.putAll(currentFile);
        } catch (FileNotFoundException fnfe) {
            throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
            "Failed to Initialize HAT. Failed to locate [" + file + "]");
        } catch (IOException ioe) {
            throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
            "Failed to Initialize HAT. "
            + "Failed to read [" + file + "]. Check that the HAT-process "
            + "has the correct access rights");
        } finally {
            // Runs on every path, including the early return where in is still null.
            Stream.closeSilently(in);
        }
    }
    
    /**
     * Retrieves the HAT property with the <code>key</code>.
     * 
     * @param key The name of the property.
     * @return The value of the property.
     */
    public static synchronized String get(String key) {
        if (null == props) {
            throw new NullPointerException("HATProperties not initialized!");
        }
        // A null or empty key returns null, the same result as a key that is not set.
        if (null == key || "".equals(key)) {
            return null;
        }
        return props.getProperty(key);
    }
    
    /**
     * Sets the HAT property with key <code>key</code> to the value <code>value</code>.
     * If there already exists a value, it will be overwritten with the provided value.
     * 
     * @param key The property name.
     * @param value The value of the property.
     */
    public static synchronized void set(String key, String value) {
        if (null == props) {
            throw new NullPointerException("HATProperties not initialized!");
        }
        // A null or empty key is only logged and the value is dropped.
        if (null == key || "".equals(key)) {
            LogHelper.info("Trying to set property without valid key!");
            return;
        }
        // Properties.setProperty throws NullPointerException for a null value, so a property
        // cannot be cleared through this method.
        props.setProperty(key, value);
    }

    /**
     * Filename filter for properties files. A properties file has the extension <code>.props</code>.
     */
    static class PropertiesFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The check ignores case, so ".PROPS" files are loaded too. Directories whose names
            // end in ".props" also pass this filter.
            if (null == name || !name.toLowerCase().endsWith(".props")) {
                return false;
            }
            return true;
        }
    }
}
