/*
 * Names the dataclass codes and the default URI strings used for them.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseDataclasses {

	/**
	 * Each code is a distinct power of two from 1 to 128, so any set of them fits into one int as
	 * separate bits; CONTACT_GROUP is 128 even though it is declared second.
	 */
	public static final int CONTACTS = 1;
	
	public static final int CONTACT_GROUP = 128;

	public static final int CALENDAR = 2;
	
	public static final int TASKS = 4;

	public static final int NOTES = 8;
	public static final int FILES = 16;

	public static final int FOLDERS = 32;
	
	public static final int MESSAGES = 64;
	
	public final static String DEFAULT_CONTACTS_URI = "contacts";
	
	public final static String DEFAULT_CALENDAR_URI = "calendar";
	
	public final static String DEFAULT_TASKS_URI = "tasks";

	public final static String DEFAULT_NOTES_URI = "notes";
	
	/**
	 * Nested under the contacts URI by path.
	 */
	public final static String SIM_CONTACTS_URI = "contacts/SIM";
	
	public static final String IMAGES_URI = "images";
	
	public static final String CONTACT_GROUP_URI = "groups";
	
	public static final String DEFAULT_MESSAGES_URI = "sms";
	
	public static final String AUDIO_URI = "audio";
}
