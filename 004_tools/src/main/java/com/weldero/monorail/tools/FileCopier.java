/*
 * Command-line tool that reads a list file of source and destination path pairs and passes each
 * pair to FileCopyUtility to copy it, checksum it, or both. main loads defaults from the file
 * named by the options.default system property, lets command-line flags override them, sets up the
 * FileWriteUtil retry-list writer, then calls run. run counts the non-comment lines and chooses
 * which lines get a checksum: every line, a random percentage, or a fixed number of randomly
 * picked lines. It submits one task per usable line, then stops new tasks and waits for the
 * submitted ones. setChecksumOptions sets the checksum flags and count, and run reads them.
 */
package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.FileWriteUtil;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.tools.filecopy.FileCopyParams;
import com.weldero.monorail.tools.filecopy.FileCopyUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;

import org.apache.logging.log4j.LogManager;

public class FileCopier
{
    /**
     * Replaced in main by one built from the defaults file when the options.default property is
     * set.
     */
    private FileCopyParams params = new FileCopyParams();
    private String listFileName = null;
    /**
     * Passed to String.split, so it is a regular expression; the pipe is escaped because a bare |
     * would mean alternation and split every character apart.
     */
    private String separator = "\\|";
    boolean noCopy = false;
    boolean checksumAll = false;
    /**
     * When true, checksumCount holds a percentage (0 to 100) rather than a number of lines.
     */
    boolean checksumPercentage = false;
    /**
     * The default of -1 means no checksum when no checksum option is given: the sampling loop in
     * run never starts and every line is copy-only.
     */
    long checksumCount = -1;
    private String retryListFileName=null;
    /**
     * Logged at the start of run.
     */
    private static final String TOOL_VERSION = "16.5.0";
    
    /**
     * Name of the system property that points to the defaults properties file.
     */
    public static final String OPT_DEFAULTS = "options.default";

    public FileCopier()
    {
    }

    public static void main(String[] args) throws Exception
    {
        int i = 0;
        FileCopier copier = new FileCopier();
        // Defaults are read before the flags, so any flag given on the command line overrides the
        // value from the file.
        String propfile  = System.getProperty(OPT_DEFAULTS);
        if (propfile != null) {
            copier.params = new FileCopyParams(propfile);
            Properties props = PropertyUtility.readFromFile(propfile);
            copier.parseParameters(props);
        }
        
        try {
            // Options that take a value read it with args[++i], which also moves past that value.
            // Unrecognised arguments are ignored.
            for (; i < args.length; ++i)
            {                
                if (args[i].equals("-sp") || args[i].equals("--source-prefix"))
                    copier.params.setSourcePrefix(args[++i]);
                else if (args[i].equals("-dp") || args[i].equals("--dest-prefix"))
                    copier.params.setDestPrefix(args[++i]);
                else if (args[i].equals("-bs") || args[i].equals("--buffer-size"))
                    copier.params.setStreamBufferSize(Integer.parseInt(args[++i]));
                else if (args[i].equals("-tc") || args[i].equals("--thread-count"))
                    copier.params.setThreadCount(Integer.parseInt(args[++i]));
                else if (args[i].equals("-th") || args[i].equals("--threshold"))
                    copier.params.setStreamThreshold(Long.parseLong(args[++i]));
                else if (args[i].equals("-os") || args[i].equals("--os-threshold"))
                    copier.params.setOsThreshold(Long.parseLong(args[++i]));
                else if (args[i].equals("-sc") || args[i].equals("--os-script"))
                    copier.params.setOsScript(args[++i]);
                else if (args[i].equals("-ov") || args[i].equals("--overwrite"))
                    copier.params.setOverwrite(true);
                else if (args[i].equals("-l") || args[i].equals("--list"))
                    copier.setListFileName(args[++i]);
                else if (args[i].equals("-rl") || args[i].equals("--retry-list"))
                    copier.setRetryListFileName(args[++i]);
                else if (args[i].equals("-chk") || args[i].equals("--checksum"))
                    copier.setChecksumOptions(args[++i]);
                else if (args[i].equals("-no") || args[i].equals("--no-copy"))
                    copier.setNoCopy(true);
                else if (args[i].equals("-s") || args[i].equals("--separator"))
                   copier.setSeparator(args[++i]);
                else if (args[i].equals("-h") || args[i].equals("--help"))
                {
                    copier.printUsage();
                    System.exit(0);
                }
            }
        } catch (Exception exc) {
            // Reached when a value is missing, so args[++i] runs past the array, or when a number
            // fails to parse.
            System.err.println("ERROR: Invalid parameters" + exc.getMessage());
            copier.printUsage();
            System.exit(1);
            return;
        }
        
        String retryFileName;
        // With no retry list named, the writer is set up under the base name RetryList. run closes
        // this writer in its finally block.
        if((retryFileName = copier.getRetryListFileName()) == null) {
            FileWriteUtil.getInstance().init("RetryList", "txt");
        } else {
            FileWriteUtil.getInstance().init(retryFileName, "txt");
        }
        copier.run();
    }

    /**
     * This method read the properties and set the field.
     * @param props
     */
    public void parseParameters(Properties props)
    {
        // Called with null when a key is absent, which clears any value set earlier.
        setListFileName(props.getProperty("list"));
        setRetryListFileName(props.getProperty("retry-list"));  
        
        if(props.containsKey("checksum"))
        {
            setChecksumOptions(props.getProperty("checksum"));
        }
        // Only the presence of the key counts, so no-copy=false still turns copying off.
        if (props.containsKey("no-copy"))
            setNoCopy(true);
        if (props.containsKey("separator"))
            setSeparator(props.getProperty("separator"));
        
        if (props.containsKey("help"))
        {
            printUsage();
            System.exit(0);
        }
    }
    
    
	/**
	 * Writes to standard error, like the other messages in this class.
	 */
	public void printUsage()
    {
        System.err.println("File Copier Parameters:");
        System.err.println("-sp (--source-prefix) <src-prefix>     [OPTIONAL]  : Prefix to source file names");
        System.err.println("-dp (--dest-prefix) <dst-prefix>       [OPTIONAL]  : Prefix ro dest file names");
        System.err.println("-bs (--buffer-size) <buffer-size>      [OPTIONAL]  : Stream buffer size");
        System.err.println("-tc (--thread-count) <num threads>     [OPTIONAL]  : Number of threads to use for filecopy");
        System.err.println("-th (--threshold) <num>                [OPTIONAL]  : Max size to use channels");
        System.err.println("-os (--os-threshold) <num>             [OPTIONAL]  : Max size to use bytestream");
        System.err.println("-sc (--os-script) <filename>           [OPTIONAL]  : OS script for file copy");
        System.err.println("-ov (--overwrite)                      [OPTIONAL]  : By default this is true. ");
        System.err.println("-l  (--list) <filename>                [MANDATORY] : File name having the source and destination file"); 
        System.err.println("-rl (--retry-list) <filename>          [MANDATORY] : File path for retry list");
        System.err.println("-s  (--separator) <seperator>          [OPTIONAL]  : Required if the separator is other then pipe |");
        System.err.println("-no (--no-copy)                        [OPTIONAL]  : Files are not copied. Used when you want to do a checksum check after files are copied");
        System.err.println("-chk (--checksum) <option>             [OPTIONAL]  : Do checksum depending on the option. Option can take values all, numpc or number e.g. 10pc will check checksum for 10 percent of the documents");
        System.err.println("-h (--help)                            [OPTIONAL]  : Show this text");
    }
    
    
    /**
     * Checks only the list file name. The retry list needs no check because main falls back to a
     * default name.
     */
    public boolean validate()
    {
        boolean ret = true;
        if (getListFileName() == null)
        {
            System.err.println("List File Name must be provided!");
            ret = false;
        }
        return ret;
    }
    
    public void run() 
    {
        if (!validate())
        {
            printUsage();
            return;
        }
        
        BufferedReader reader=null;
        try {
            FileCopyUtility copyUtility = new FileCopyUtility(getParams());
            int count = 0;
            long fileCount = 0;
            long submitted = 0;
            int lines;
            long chkCount;
            long start = System.currentTimeMillis();

            // The list file is read twice. countDataLines counts it first, so sample indexes can
            // be drawn before the second pass reads lines one by one.
            LogManager.getLogger(getClass()).info("Running tool version " + this.TOOL_VERSION);
            if (hasListFileName())
            {
                String line;
                int mode;
                lines = countDataLines(getListFileName());
                reader = new BufferedReader(new FileReader(getListFileName()));
                chkCount = getChecksumCount();
                Random rnd = new Random();
                HashSet<Integer> randomNum = new HashSet<Integer>();
                
                // Switching to checking every line once the requested count reaches the line count
                // keeps the sampling loop below from spinning forever, since it can never collect
                // more distinct indexes than there are lines. A percentage needs no sampling.
                if (!isChecksumPercentage() && chkCount >= lines)
                    setChecksumOptions("all");
                // Fixed-count sampling draws distinct line indexes into a set until it holds
                // chkCount of them. For example, 100 lines and a count of 5 give five distinct
                // indexes from 0 to 99. With the default count of -1 the loop never runs.
                if (!isChecksumAll() && !isChecksumPercentage())
                {
                    int i=0;
                    while (randomNum.size() < chkCount) {
                      int number = rnd.nextInt(lines);
                      randomNum.add(number);
                      i++;
                    }
                }
               
                while ((line = reader.readLine()) != null)
                {
                    // Comment lines are skipped before count advances, matching countDataLines, so
                    // count lines up with the sampled indexes.
                    if (line.startsWith("#")) 
                        continue;

                    fileCount++;
                    // With no-copy set, mode -1 means the line is ignored; otherwise an unselected
                    // line is still copied, just without a checksum.
                    if (isNoCopy())
                    {
                        if (isChecksumAll())
                            mode = FileCopyParams.MODE_CHECKSUM_ONLY;
                        else if (isChecksumPercentage())
                        {
                            // A draw from 0 to 99 compared with the percentage selects each line
                            // independently. With 10pc, 10 of the 100 possible values pass, so
                            // about one line in ten is checked. 0 selects none, and 100 or more
                            // selects all.
                            int r = rnd.nextInt(100);
                            if (r < chkCount)
                                mode = FileCopyParams.MODE_CHECKSUM_ONLY;
                            else
                                mode = -1; // do nothing....
                        }
                        else if (randomNum.contains(count))
                            mode = FileCopyParams.MODE_CHECKSUM_ONLY;
                        else
                           mode = -1;  // do nothing ....
                    }
                    else
                    {
                        if (isChecksumAll())
                            mode = FileCopyParams.MODE_COPY_AND_CHECKSUM;
                        else if (isChecksumPercentage())
                        {
                            int r = rnd.nextInt(100);
                            if (r < chkCount)
                                mode = FileCopyParams.MODE_COPY_AND_CHECKSUM;
                            else
                               mode = FileCopyParams.MODE_COPY_ONLY;
                        }
                        else if (randomNum.contains(count))
                            mode = FileCopyParams.MODE_COPY_AND_CHECKSUM;
                        else
                           mode = FileCopyParams.MODE_COPY_ONLY;
                    }
                    
                    // Lines left at mode -1 are not split or submitted, but count still advances
                    // for them below.
                    if (mode != -1)
                    {
                        // A line without the separator gives a single element; it is logged and
                        // skipped, and the remaining lines are still read.
                        String[] fileNames = line.split(getSeparator());
                        if (fileNames.length < 2)
                        {
                            LogManager.getLogger(getClass()).warn("Skipping line without separator: " + line);
                        }
                        else
                        {
                            // Only the first two fields are used, with surrounding whitespace
                            // trimmed; any further fields are dropped.
                            copyUtility.copyFile(fileNames[0].trim(), fileNames[1].trim(), mode);
                            submitted++;
                        }
                    }
                    // Counts every data line, including ignored and malformed ones, so it stays
                    // aligned with the indexes from countDataLines.
                    count++;
                }                
                // No further tasks are accepted after the list has been read, and the code then
                // waits only if something was submitted.
                copyUtility.stopNewTasks();
                
            }
            if (copyUtility.getSubmitCount() > 0)
            {
                copyUtility.waitForCompletion();
            }
            
            long finish = System.currentTimeMillis();
            // Reports tasks submitted, not data lines read; ignored and malformed lines are not
            // included.
            LogManager.getLogger(getClass()).info("Processed " + submitted + " files in " + (finish - start) + "ms");
        } 
        catch (Exception exe) {
            // Errors are logged and not rethrown, so main returns normally after a failure inside
            // run.
            LogManager.getLogger(getClass()).error(exe.getMessage(),exe);
        } finally {
            try {
                // The retry-list writer set up in main is closed here on both the success and the
                // error path.
                FileWriteUtil.getInstance().closeWriter();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                LogManager.getLogger(getClass()).warn("Not able to close the buffer reader",e);
                e.printStackTrace();
            }
        }         
    }

    
    public boolean hasListFileName()
    {
        return listFileName != null;
    }
    
    public String getListFileName()
    {
        return listFileName;
    }

    public void setListFileName(String listFileName)
    {
        this.listFileName = listFileName;
    }

    public void setRetryListFileName(String retryListFileName) {
        this.retryListFileName = retryListFileName;
    }  

    public String getRetryListFileName() {
        return retryListFileName;
    }

    public String getSeparator()
    {
        return separator;
    }

    public void setSeparator(String separator)
    {
        this.separator = separator;
    }

    public FileCopyParams getParams()
    {
        return params;
    }
    

    public boolean isNoCopy()
    {
        return noCopy;
    }

    public void setNoCopy(boolean noCopy)
    {
        this.noCopy = noCopy;
    }

    public boolean isChecksumAll()
    {
        return checksumAll;
    }

    public void setChecksumAll(boolean checksumAll)
    {
        this.checksumAll = checksumAll;
    }

    public boolean isChecksumPercentage()
    {
        return checksumPercentage;
    }

    public void setChecksumPercentage(boolean checksumPercentage)
    {
        this.checksumPercentage = checksumPercentage;
    }
    
    public long getChecksumCount()
    {
        return checksumCount;
    }

    public void setChecksumCount(long checksumCount)
    {
        this.checksumCount = checksumCount;
    }
    

    /**
     * A null option means check every line. "all" in any letter case does the same; a value ending
     * in "pc" is a percentage, so "25pc" drops its last two characters and stores 25. Any other
     * value must be an integer count of lines to sample, and a non-number throws
     * NumberFormatException.
     */
    public void setChecksumOptions(String cso)
    {
        if (cso == null)
        {
            this.setChecksumAll(true);
            return;
        }
        
        if ("all".equalsIgnoreCase(cso))
        {
            this.setChecksumAll(true);
        }
        else if (cso.endsWith("pc"))
        {
            this.setChecksumAll(false);
            this.setChecksumPercentage(true);
            this.setChecksumCount(Integer.parseInt(cso.substring(0, cso.length() - 2)));
        }
        else
        {
            this.setChecksumAll(false);
            this.setChecksumPercentage(false);
            this.setChecksumCount(Integer.parseInt(cso));
        }
    }
    
    /**
     * Counts every line not starting with # in the list file, blank lines included, with the same
     * rule run uses. run uses the total to bound both the random indexes and the switch to
     * checking every line.
     */
    private static int countDataLines(String filename) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(filename));
        try {
            int n = 0;
            String l;
            while ((l = in.readLine()) != null)
                if (!l.startsWith("#"))
                    n++;
            return n;
        } finally {
            in.close();
        }
    }
}
