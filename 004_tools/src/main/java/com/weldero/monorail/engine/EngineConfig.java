package com.weldero.monorail.engine;

import java.util.Map;

import com.weldero.monorail.api.util.PropertyUtility;

/**
 * Batch settings of the ingestion engine: engine.properties on the class path (batch.size,
 * completion.check.interval in ms, commit.by.batch), or the defaults 1000, 1000 and false.
 */
public class EngineConfig {

	private int batchSize = 1000;
	private long completionCheckInterval = 1000;
	private boolean commitByBatch = false;

	/**
	 * @param readSettings true reads engine.properties; false keeps the defaults
	 */
	public EngineConfig(boolean readSettings) {
		if (readSettings) {
			Map<String, String> settings = PropertyUtility.findLoadPropertiesFile("engine.properties");
			if (settings.containsKey("batch.size"))
				batchSize = Integer.parseInt(settings.get("batch.size").trim());
			if (settings.containsKey("completion.check.interval"))
				completionCheckInterval = Long.parseLong(settings.get("completion.check.interval").trim());
			commitByBatch = Boolean.parseBoolean(settings.get("commit.by.batch"));
		}
	}

	public int getBatchSize() {
		return batchSize;
	}

	public long getCompletionCheckInterval() {
		return completionCheckInterval;
	}

	public boolean isCommitByBatch() {
		return commitByBatch;
	}
}
