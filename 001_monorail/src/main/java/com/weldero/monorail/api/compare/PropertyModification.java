/*
 * Records one difference between a source and a target property: its name, the kind of change as
 * one of the string constants, the two values and an optional message. toString renders these
 * according to the kind. equals compares two records by that rendered text, so they match when
 * their kind, name, displayed values and message read the same.
 */
package com.weldero.monorail.api.compare;

/**
 * The TYPE of modification ADDED, DELETED, MODIFIED, SINGLE_TO_REPEATING, REPEATING_TO_SINGLE
 */
public class PropertyModification {
	/**
	 * Kinds are matched by string equality in toString, so a mod outside these constants renders
	 * only as "mod: name" plus any message.
	 */
	public static final String ADDED = "Added";
	public static final String MODIFIED = "Modified";
	public static final String DELETED = "Deleted";
	public static final String SINGLE_TO_REPEATING = "Single to Repeating";
	public static final String REPEATING_TO_SINGLE = "Repeating to Single";

	private Object sourceValue = null;
	private Object targetValue = null;

	private String propertyName;
	private String mod;
	private String infoMessage = null;

	/**
	 * Leaves both values null, so a DELETED record built this way renders "Original Value: null".
	 */
	public PropertyModification(String name, String mod) {
		setPropertyName(name);
		setMod(mod);
	}

	public PropertyModification(String name, String mod, Object source, Object target) {
		setPropertyName(name);
		setMod(mod);
		this.setSourceValue(source);
		this.setTargetValue(target);
	}
	
	public PropertyModification(String name, String mod, Object source, Object target, String msg) {
		setPropertyName(name);
		setMod(mod);
		this.setSourceValue(source);
		this.setTargetValue(target);
		this.setInfoMessage(msg);
	}
	/**
	 * Used for changes described by text, such as a list diff. The values stay null, so toString
	 * shows only the message after the name.
	 */
	public PropertyModification(String name, String mod, String msg) {
		setPropertyName(name);
		setMod(mod);
		this.setInfoMessage(msg);
	}
	/**
	 * @return the sourceValue
	 */
	public Object getSourceValue() {
		return sourceValue;
	}

	/**
	 * @param sourceValue
	 *            the sourceValue to set
	 */
	public void setSourceValue(Object sourceValue) {
		this.sourceValue = sourceValue;
	}

	/**
	 * @return the targetValue
	 */
	public Object getTargetValue() {
		return targetValue;
	}

	/**
	 * @param targetValue
	 *            the targetValue to set
	 */
	public void setTargetValue(Object targetValue) {
		this.targetValue = targetValue;
	}

	/**
	 * @return the propertyName
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @param propertyName
	 *            the propertyName to set
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * @return the mod
	 */
	public String getMod() {
		return mod;
	}

	/**
	 * @param mod
	 *            the mod to set
	 */
	public void setMod(String mod) {
		this.mod = mod;
	}

	/**
	 * @return the infoMessage
	 */
	public String getInfoMessage() {
		return infoMessage;
	}

	/**
	 * @param infoMessage
	 *            the infoMessage to set
	 */
	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getMod() + ": " + this.getPropertyName());
		if (PropertyModification.MODIFIED.equals(this.getMod())  || 
			PropertyModification.REPEATING_TO_SINGLE.equals(this.getMod()) || 
			PropertyModification.SINGLE_TO_REPEATING.equals(this.getMod())  ) {
			// With values "a" and "b" a MODIFIED record renders "Modified: title, Original Value:
			// 'a', New Value: 'b' " with a trailing space. When both values are null this part is
			// skipped, so a message-only record such as "Modified: tags Removed: [x]" stays short.
			if(this.getSourceValue() != null || this.getTargetValue() != null) {
				sb.append(", Original Value: '" + this.getSourceValue() + "', New Value: '" + this.getTargetValue() + "' ");
			}
				
		} else if (PropertyModification.ADDED.equals(this.getMod())) {
			// ADDED shows only the target value; DELETED below shows only the source value.
			sb.append(", Value: " + this.getTargetValue());
		} else if (PropertyModification.DELETED.equals(this.getMod())) {
			sb.append(", Original Value: " + this.getSourceValue());
		}

		if (this.getInfoMessage() != null) {
			// The message is appended with no separator, so it must supply its own leading space.
			sb.append(this.getInfoMessage());
		}
		
		return sb.toString();
	}

	/**
	 * This overload takes a PropertyModification, not Object, so it is chosen only when the
	 * argument's static type is this class, and hashCode is unchanged. Comparing rendered text
	 * means a list and a string that print alike count as equal.
	 */
	public boolean equals(PropertyModification other) {
		if(other == null) {
			return false;
		} else {
			return toString().equals(other.toString());
		}
	}
}
