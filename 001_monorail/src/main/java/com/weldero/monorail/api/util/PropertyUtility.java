package com.weldero.monorail.api.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;

public class PropertyUtility {

	/**
	 * Resolves args[0] as a class-path resource and keeps the last match's path, dropping the
	 * leading slash on Windows ("/C:/x" becomes "C:/x"). It then loads the file and prints every
	 * property.
	 */
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
    	PropertyUtility pu = new PropertyUtility();
        Enumeration<URL> urls = pu.getClass().getClassLoader().getResources(args[0]);
        String path = null;
        while (urls.hasMoreElements()) {
          URL thisUrl = urls.nextElement();
          System.out.println(thisUrl.getPath() + "," + thisUrl.getFile());
          String OS = System.getProperty("os.name");
          if(OS.toUpperCase().startsWith("WIN"))
        	  path = thisUrl.getPath().substring(1);
          else
        	  path = thisUrl.getPath();
        }
		props = readFromFile(path);
		
		System.out.println("Count="+props.size());
		for(Object key : props.keySet()){
			System.out.println((String) key+"=\""+props.getProperty((String) key)+"\"");
		}
    }

    /**
     * Any failure, including a missing file, is printed. The result holds whatever was read before
     * the failure, possibly nothing.
     */
    public static Properties readFromFile(String fileName)
    {
        Properties newp = new Properties();
        try
        {
            loadFrom(newp, fileName);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        return newp;
    }

    public static void loadFrom(Properties props, String propsFileName) throws Exception
    {
        loadFrom(props, new File(propsFileName));
    }

    public static void loadFrom(Properties props, File propsFile) throws Exception
    {
        BufferedReader lineReader = new BufferedReader(new FileReader(propsFile));
        loadFrom(props, lineReader);
    }

    public static void loadFrom(Properties props, InputStream is) throws Exception
    {
        BufferedReader lineReader = new BufferedReader(new InputStreamReader(is));
        loadFrom(props, lineReader);
    }

    /**
     * Reads key=value lines; lines starting with "#include " load the named file, other "#" lines are skipped.
     */
    public static void loadFrom(Properties props, BufferedReader br) throws Exception
    {
        try
        {
        String  line = br.readLine();
        while( line != null)
        {
            // Any line starting with "#include" counts as an include. The path is whatever follows
            // the first nine characters, with placeholders resolved against keys loaded so far.
            // Later lines overwrite included keys that have the same name.
            if (line.startsWith("#include"))
            {
                String incFile = subEnvVars(props, line.substring("#include ".length()));
                loadFrom(props, incFile);
            }
            else if (!line.startsWith("#"))
            {
                parsePropsValue(props, line);
            }
            line = br.readLine();
        }
        }
        finally
        {
        br.close();
        }
    }

    /**
     * Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". Nothing is trimmed, so "a
     * = b" gives key "a " and value " b". Java escapes are undone before substitution. Lines
     * without "=", including blank ones, are ignored.
     */
    private static void parsePropsValue(Properties props, String line)
    {
        int i = line.indexOf("=");
        if (i != -1)
        {
            String keyName = subEnvVars(props, StringEscapeUtils.unescapeJava(line.substring(0,i)));
            String keyValue = subEnvVars(props, StringEscapeUtils.unescapeJava(line.substring(i+1)));
            
            props.setProperty(keyName, keyValue);
        }
    }

    /**
     * Substitutes ${name} from system properties, then environment variables, then the given properties.
     */
    private static String subEnvVars(Properties props, String value)
    {
		// Copies the text between placeholders and replaces each "${name}"; for example, with
		// HOME=/u in the environment, "${HOME}/conf" becomes "/u/conf". Unknown names stay as the
		// literal "${name}". A "${" with no later "}" makes substring throw, and readFromFile
		// catches that.
		StringBuffer newValue = new StringBuffer();
        int i = 0, j = 0;
        j = value.indexOf("${");
        Properties javaVars = System.getProperties();
        Map<String,String> envVars = System.getenv();
        while(j >= 0)
        {
            newValue.append(value.substring(i,j));
            int k = value.indexOf("}", j);
            String varName = value.substring(j+2, k);
            if(javaVars.containsKey(varName))
                newValue.append(javaVars.getProperty(varName));
            else if(envVars.containsKey(varName))
                newValue.append(envVars.get(varName));
            else if(props.containsKey(varName))
                newValue.append(props.getProperty(varName));
            else
                newValue.append(value.substring(j,k+1));
            // The search resumes after the closing brace, so a substituted value is not scanned
            // again for placeholders.
            i = k + 1;
            j = value.indexOf("${", i);
        }
        newValue.append(value.substring(i));

        return newValue.toString();
	}
	
	
    public static Map<String, String> findLoadPropertiesFile(String propsFileName)
    {
    	HashMap<String, String> map = new HashMap<String, String>();
    	// When the lookup returns null, a warning is logged and an empty map is returned.
    	String propFile = Utility.findFileInClasspath(propsFileName);
        if(propFile != null){
            LogManager.getLogger(PropertyUtility.class).debug("Loading properties from: "+propFile, null, null);
            Properties props = PropertyUtility.readFromFile(propFile);
            Enumeration<Object> keys = props.keys();
            while(keys.hasMoreElements()){
                String thisKey = (String)keys.nextElement();
                LogManager.getLogger(PropertyUtility.class).debug("Default Property Value: "+thisKey+"="+props.getProperty(thisKey), null, null);
                map.put(thisKey, props.getProperty(thisKey));
            }
        }
        else{
        	LogManager.getLogger(PropertyUtility.class).warn("No properties file found for file name: "+propsFileName);
        }
        return map;
    }
	
	/**
	 * A null input gives an empty Properties. Values reached only through the source's defaults
	 * are not copied, because keySet does not include them.
	 */
	public static Properties deepCopy(Properties in)
	{
		Properties out = new Properties();
		if(in != null)
		{
			for(Object key : in.keySet())
			{
				Object value = in.get(key);
				out.put(key, value);
			}
		}
		return out;
	}

	/**
	 * Reads a list from a text file: one item per line, trimmed; blank lines are skipped.
	 */
	public static List<String> readListFromFile(String fileName) throws Exception
	{
		List<String> list = new ArrayList<String>();
		// readAllLines decodes the file as UTF-8 and throws to the caller if the file is missing
		// or the bytes are not valid UTF-8.
		for(String line : Files.readAllLines(Paths.get(fileName)))
		{
			if(line.trim().length() > 0)
				list.add(line.trim());
		}
		return list;
	}

}
