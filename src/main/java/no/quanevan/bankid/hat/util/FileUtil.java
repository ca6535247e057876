package no.quanevan.bankid.hat.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import no.quanevan.bankid.hat.interactor.InteractorFactory;

/**
 * File utility class.
 *
 */

public class FileUtil {

    /**
     * Stores the content in the given file.
     * @param filename String the file name.
     * @param content String encoded message to be written to the file
     * @throws IOException
     */
    public void storeFile(String filename, String content)
            throws IOException {
        //Create file
        BufferedWriter out = new BufferedWriter(new FileWriter(filename));
        out.write(content);
        //Close the output stream
        out.close();
    }

    /**
     * Checks if a file exists, returns true/false if it does or not
     * @param filepathname String
     * @return boolean
     */
    public boolean fileExists(String filepathname) {
        File file = new File(filepathname);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Read the contents of a file and return it as a string.
     * @param filepathname Name of file to read
     * @param isProperties true to end each line with a newline, false to join the lines
     * @return String Contents of the file as a string
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String readFile(String filepathname, boolean isProperties) throws FileNotFoundException, IOException {
        StringBuffer read = new StringBuffer(400);
        BufferedReader in = new BufferedReader(new FileReader(filepathname));
        String line = null;

        while ((line = in.readLine()) != null) {
            if (isProperties) {
                // When true, each line ends with "\n". When false, lines are joined with no
                // separator and the line breaks are lost.
                read.append(line + "\n");
            } else {
                read.append(line);
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return read.toString();
    }

    /**
     * Returns the age of a file in milli-seconds relative to the current time
     * @param fileName name of file
     * @return long Age of file in milli-seconds, or -1 if the file does not exist
     */
    public long getFileAgeInMillis(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return -1L;
        }

        long lastModified = file.lastModified();
        // The age is taken from the file's last-modified time, so it is 0 or near 0 for a file
        // just written.
        return System.currentTimeMillis() - lastModified;
    }

    /**
     * Creates a property file.
     * @param filepathname name of file
     * @param content is a HashMap with keys and values
     * @param comment is header comment in the file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void createPropertyFile(String filepathname, HashMap content,
            String comment) throws FileNotFoundException, IOException {
        Properties propfile = new Properties();
        // Properties.store escapes the entries. A null key or value in the map makes putAll throw.
        propfile.putAll(content);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(filepathname));
            propfile.store(out, comment);
        } finally {
            // The stream is closed even when store fails.
            Stream.closeSilently(out);
        }
    }

    /**
     * Add a set of properties and values to a file.
     * @param filepathname Name of file
     * @param content HashMap with properties and their values ex. username=verbose
     * @param comment String comment a comment to add to the file
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void appendToFile(String filepathname, HashMap content,
            String comment) throws FileNotFoundException, IOException {
        File file = new File(filepathname);
        // Reads the whole file and rewrites it with the new block appended. It throws
        // FileNotFoundException if the file does not exist.
        String fileContents = new FileUtil().readFile(filepathname, true);
        StringBuffer newContent = new StringBuffer();
        if (fileContents != null) {
            newContent.append(fileContents);
        }
        if (comment != null) {
            newContent.append("#").append(comment).append("\n");
        }
        // Each appended block is headed by a timestamp comment line, after the optional comment.
        newContent.append("#").append(GregorianCalendar.
                getInstance().getTime().toString()).append("\n");
        Iterator keyIterator = content.keySet().iterator();
        while (keyIterator.hasNext()) {
            Object key = keyIterator.next();
            Object value = content.get(key);
            // Keys and values are written without the escaping that Properties.store applies. The
            // order follows HashMap iteration.
            newContent.append(key).append("=").append(value).append("\n");
        }
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(newContent.toString());
            bw.flush();
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * Deletes a specified file
     * @param filepathname File to be deleted
     * @throws SecurityException If no write access
     */
    public static void deleteFile(String filepathname) throws SecurityException {
        File f = new File(filepathname);

        // Directories are never deleted. The result of delete is not checked, so a failed delete
        // passes silently.
        if (f.exists() && !f.isDirectory()) {
            f.delete();
        }
    }
    /**
     * Lists all files in a directory with the specific file extension.
     * @param directory Directory to list files in.
     * @param extension File extension.
     */
    public static void printDirectoryContents(File directory, final String extension) {

        //StringFilter
        FilenameFilter stringFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // return all files in the directory matching the extension
                return
                    name != null && name.toLowerCase().endsWith(extension.toLowerCase());
            }
        };

        directory = new File(directory.getAbsolutePath());
        // list all files with the extension in the directory
        File [] list = directory.listFiles(stringFilter);
        // Nothing is printed when the directory is missing, cannot be read, or has no matching
        // files.
        if (list!=null && list.length>0) {
        InteractorFactory.getInstance().println("");
        InteractorFactory.getInstance().println("Available "+extension+" files in directory ["+directory.getAbsolutePath() +"]:");
            for (int i = 0; i<list.length; i++) {
                InteractorFactory.getInstance().println(" " + list[i].getName());

            }
            InteractorFactory.getInstance().println("");
        }
    }

    /**
     * Remove characters from a string that cannot be used in filenames.
     * @param name String that contains the filename to use.
     * @return String
     */
    
    public static String sanitizeFilename( String name)
    {
        // Leading and trailing whitespace is removed first. Inner spaces become '_' and other
        // disallowed characters become '-'. A null name throws NullPointerException.
        char[] filenameChars = name.trim().toCharArray();
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < filenameChars.length; i ++)
        {
            char c = filenameChars[i];
            if ( Character.isLetterOrDigit( c ) )
                buffer.append(c);
            else if ( c == '_' || c == '-' || c == '.')
                buffer.append( c );
            else if ( Character.isSpaceChar( c ) ) // replace space character with '_'
                buffer.append( '_');
            else
                buffer.append( '-'); // replace all other characters with '-' char
        }
        return buffer.toString();
    }
}
