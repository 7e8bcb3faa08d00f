/*
 * Read-only Map from source storage names to target names, built from properties. Each key of the
 * form "source.<name>" becomes one StorageMapEntry, which can also pick up "source_prefix.<name>"
 * and "dest_prefix.<name>" as prefixes. Both constructors load the properties and then call init,
 * which fills the entry list once. Every lookup scans that list in order. The mutating Map methods
 * leave the entries unchanged.
 */
package com.weldero.monorail.api.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StorageMap implements Map<String, String>
{
	/**
	 * Entries appear in the iteration order of the Properties key set, which is not sorted. Source
	 * names are unique because property keys are unique, but target names can repeat.
	 */
	ArrayList<StorageMapEntry> storageAreas = new ArrayList<StorageMapEntry>();

	/**
	 * Prefixes stay null unless the matching prefix key is present in the properties.
	 */
	public class StorageMapEntry
	{
		private String sourceName = null;
		private String targetName = null;
		private String sourcePrefix = null;
		private String targetPrefix = null;

		StorageMapEntry(String sourceName, String targetName)
		{
			this.sourceName = sourceName;
			this.targetName = targetName;
		}

		StorageMapEntry(String sourceName, String targetName, String sourcePrefix, String targetPrefix)
		{
			this.setSourceName(sourceName);
			this.setTargetName(targetName);
			this.setSourcePrefix(sourcePrefix);
			this.setTargetPrefix(targetPrefix);
		}

		public String getSourceName()
		{
			return sourceName;
		}

		public void setSourceName(String sourceName)
		{
			this.sourceName = sourceName;
		}

		public String getTargetName()
		{
			return targetName;
		}

		public void setTargetName(String targetName)
		{
			this.targetName = targetName;
		}

		public String getSourcePrefix()
		{
			return sourcePrefix;
		}

		public void setSourcePrefix(String sourcePrefix)
		{
			this.sourcePrefix = sourcePrefix;
		}

		public String getTargetPrefix()
		{
			return targetPrefix;
		}

		public void setTargetPrefix(String targetPrefix)
		{
			this.targetPrefix = targetPrefix;
		}
	}

	public StorageMap(Properties props)
	{
		this.init(props);
	}

	/**
	 * The reader is closed in the finally block even when load throws, and init runs only after a
	 * successful load.
	 */
	public StorageMap(String fileName) throws FileNotFoundException, IOException
	{
        Properties props = new Properties();
        FileReader reader = new FileReader(fileName);
        try
        {
            props.load(reader);
        }
        finally
        {
            reader.close();
        }
        this.init(props);
	}

	/**
	 * For example, "source.A=B" plus "source_prefix.A=/in" gives the entry (A, B, /in, null),
	 * because substring(7) strips the seven characters of "source.". Keys that are not Strings
	 * fail the cast with ClassCastException.
	 */
	private void init(Properties props)
	{
		for (Object key : props.keySet())
		{
			String keyName = (String) key;
			if (keyName.startsWith("source."))
			{
				String sourceName = keyName.substring(7);
				String targetName = props.getProperty(keyName);
				StorageMapEntry sme = new StorageMapEntry(sourceName, targetName);
				if (props.containsKey("source_prefix." + sourceName))
				{
					sme.setSourcePrefix(props.getProperty("source_prefix." + sourceName));
				}
				if (props.containsKey("dest_prefix." + sourceName))
				{
					sme.setTargetPrefix(props.getProperty("dest_prefix." + sourceName));
				}
				storageAreas.add(sme);
			}
		}
	}

	/**
	 * Returns the first entry whose source name equals the argument, or null when none matches; a
	 * null argument matches nothing.
	 */
	public StorageMapEntry getEntryForSource(String source)
	{
		for (StorageMapEntry sme : storageAreas)
		{
			if (sme.getSourceName().equals(source))
			{
				return sme;
			}
		}
		return null;
	}

	/**
	 * Target names can repeat, so this returns the first match in list order.
	 */
	public StorageMapEntry getEntryForTarget(String target)
	{
		for (StorageMapEntry sme : storageAreas)
		{
			if (sme.getTargetName().equals(target))
			{
				return sme;
			}
		}
		return null;
	}

	@Override
	public int size()
	{
		return this.storageAreas.size();
	}

	@Override
	public boolean isEmpty()
	{
		return this.storageAreas.size() == 0;
	}

	@Override
	public boolean containsKey(Object key)
	{
		// A non-String key throws ClassCastException from the cast instead of returning false.
		return (this.getEntryForSource((String) key) != null);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return (this.getEntryForTarget((String) value) != null);
	}

	@Override
	public String get(Object key)
	{
		StorageMapEntry sme = this.getEntryForSource((String) key);
		return (sme == null) ? null : sme.getTargetName();
	}

	@Override
	public String put(String key, String value)
	{
		try
		{
			throw new Exception("Modification of StorageMap invalid after initialization from file");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String remove(Object key)
	{
		try
		{
			throw new Exception("Modification of StorageMap invalid after initialization from file");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m)
	{
		try
		{
			throw new Exception("Modification of StorageMap invalid after initialization from file");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}

	@Override
	public void clear()
	{
		try
		{
			throw new Exception("Modification of StorageMap invalid after initialization from file");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return;
	}

	@Override
	public Set<String> keySet()
	{
		// Builds a new HashSet on each call, so changes to the returned set do not affect the map.
		Set<String> keys = new HashSet<String>();
		for (StorageMapEntry e : this.storageAreas)
		{
			keys.add(e.getSourceName());
		}
		return keys;
	}

	@Override
	public Collection<String> values()
	{
		try
		{
			throw new Exception("values() method is not implemented");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet()
	{
		try
		{
			throw new Exception("entrySet() method is not implemented");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
