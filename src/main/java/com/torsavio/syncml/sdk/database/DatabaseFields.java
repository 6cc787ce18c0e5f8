/*
 * Assigns a fixed integer id to each field a record may carry, covering contact, calendar and
 * task, folder, file and SMS data. The ids are plain numbers, not bit flags, and every value in
 * the class is distinct. They fall into numeric bands by kind, and the declarations do not always
 * follow numeric order.
 */
package com.torsavio.syncml.sdk.database;

public final class DatabaseFields {

  /**
   * Zero sits apart from all the other field ids declared here.
   */
  public static final int IGNORED = 0;

	/**
	 * Name parts and personal details take the ids 1 to 15.
	 */
	public static final int NAME = 1;

	public static final int LAST_NAME = 2;

	public static final int FIRST_NAME = 3;

	public static final int MIDDLE_NAME = 4;

	public static final int TITLE_NAME = 5;

	public static final int SUFFIX_NAME = 6;

	public static final int BIRTHDAY = 7;

	public static final int NOTE = 8;

	public static final int CATEGORIES = 9;

	public static final int SENSITIVITY = 10;

	public static final int NICKNAME = 11;

	public static final int ANNIVERSARY = 12;

	public static final int ASSISTANT = 13;

	public static final int SPOUSE = 14;

	public static final int CHILDREN = 15;

	public static final int LABEL_WORK = 16;

	public static final int LABEL_HOME = 17;

	public static final int ORG = 18;

	public static final int COMPANY_NAME = 19;

	public static final int COMPANY_DEPARTMENT = 20;

	public static final int COMPANY_JOBTITLE = 21;

	public static final int URL_WORK = 22;

	public static final int URL_HOME = 23;

	public static final int URL_GENERAL = 24;

	/**
	 * CLASS_URLS (25) comes right after the URL ids 22 to 24.
	 */
	public static final int CLASS_URLS = 25;

	/**
	 * Phone and fax ids run from 26 to 49 with CLASS_PHONES (43) in between, so phone ids lie on
	 * both sides of it: 44 to 49 come after it.
	 */
	public static final int FAX_WORK = 26;

	public static final int PHONE_WORK = 27;

	public static final int FAX_HOME = 28;

	public static final int PHONE_HOME = 29;

	public static final int MOBILE_GENERAL = 30;

	public static final int PAGER = 31;

	public static final int PHONE_GENERAL = 32;

	public static final int FAX_GENERAL = 33;

	public static final int MOBILE_HOME = 34;

	public static final int MOBILE_WORK = 35;

	public static final int PHONE_SIM = 36;

	public static final int PHONE_CAR = 37;

	public static final int PHONE_ASSISTANT = 38;

	public static final int PHONE_RADIO = 39;

	public static final int PHONE_MAIN = 40;

	public static final int PHONE_VIDEO = 41;

	public static final int PHONE_VOIP = 42;

	public static final int CLASS_PHONES = 43;

	public static final int PHONE_WORK2 = 44;

	public static final int PHONE_HOME2 = 45;

	public static final int PHONE_CALLBACK = 46;

	public static final int PHONE_COMPANY_MAIN = 47;

	public static final int PHONE_ISDN = 48;

	public static final int PHONE_MMS = 49;

	public static final int EMAIL_GENERAL = 50;

	public static final int EMAIL_HOME = 51;

	public static final int EMAIL_WORK = 52;

	public static final int EMAIL_MOBILE = 53;

	/**
	 * CLASS_EMAILS (54) follows the email ids 50 to 53; 55 to 59 are unused.
	 */
	public static final int CLASS_EMAILS = 54;

  /**
   * CLASS_ADDRESSES (63) sits after the address ids 60 to 62, which are declared further down; the
   * address parts use 70 to 76.
   */
  public static final int CLASS_ADDRESSES = 63;

  /**
   * CLASS_CHAT_ADDRESS (88) comes before its chat ids 89 to 97, the reverse of the URL and email
   * groups.
   */
  public static final int CLASS_CHAT_ADDRESS = 88;

  public static final int CHAT_ADDRESS_AIM = 89;

  public static final int CHAT_ADDRESS_ICQ = 90;

  public static final int CHAT_ADDRESS_YAHOO = 91;

  public static final int CHAT_ADDRESS_MSN = 92;

  public static final int CHAT_ADDRESS_GOOGLE = 93;

  public static final int CHAT_ADDRESS_JABBER = 94;

  public static final int CHAT_ADDRESS_SKYPE = 95;

  public static final int CHAT_ADDRESS_QQ = 96;

  public static final int CHAT_ADDRESS_OTHER = 97;

  /**
   * Declared in the order home, general, work, but numbered 61, 62, 60.
   */
  public static final int ADR_HOME = 61;

  public static final int ADR_GENERAL = 62;

  public static final int ADR_WORK = 60;

  public static final int ADR_PO_BOX = 70;

  public static final int ADR_EXTENSION = 71;

  public static final int ADR_STREET = 72;

  public static final int ADR_CITY = 73;

  public static final int ADR_STATE = 74;

  public static final int ADR_ZIP_CODE = 75;

  public static final int ADR_COUNTRY = 76;

  /**
   * Sound and picture URL ids use 80 to 85, with FAVORITE and VOICEMAIL_REDIRECT at 86 and 87.
   */
  public static final int SOUND_CALL_URL = 80;

  public static final int SOUND_MESSAGE_URL = 81;

  public static final int SOUND_NOTE_URL = 82;

  public static final int PICTURE_URL = 85;

	public static final int FAVORITE = 86;

	public static final int VOICEMAIL_REDIRECT = 87;

	/**
	 * Calendar and task ids fill 100 to 114 in an order unlike their numbers, e.g. START_TIME 101
	 * is declared after STATUS 108, and TIMEZONE_ID 111 after TIMEZONE_RULE 112.
	 */
	public final static int ALARM_TIME = 100;

	public final static int STATUS = 108;

	public final static int DUE_DATE = 107;

	public final static int DATE_COMPLETED = 110;

	public final static int PRIORITY = 109;

  public static final int TIMEZONE_RULE = 112;

  public static final int TIMEZONE_ID = 111;

	public final static int START_TIME = 101;

	public final static int SUMMARY = 106;

	public final static int LOCATION = 104;

	public final static int END_TIME = 102;

	public final static int RECURRENCE = 105;

	public final static int EXCEPTIONS = 103;

  public static final int EXCEPTION_ORIGINAL_DATE = 113;

  public static final int ACTIVITY_TYPE = 114;

  /**
   * PHONETIC_NAME stands apart at 1000, outside the 100s band used by the ids around it.
   */
  public static final int PHONETIC_NAME = 1000;
  
  public static final int EMBARQ_VOICE_ENROLLED_URL = 115;

  public static final int EMBARQ_PHONETIC_NAME = 116;

  public static final int IDEN_PRIVATEID = 117;

  public static final int IDEN_IPV4 = 118;

  /**
   * BB_PIN is 125 while the BB_USER ids take 120 to 123, leaving 124 unused.
   */
  public static final int BB_PIN = 125;

  public static final int BB_USER1 = 120;

  public static final int BB_USER2 = 121;

  public static final int BB_USER3 = 122;

  public static final int BB_USER4 = 123;
  
  /**
   * CLASS_PICTURES (500) comes before the picture and group ids 501 to 503.
   */
  public static final int CLASS_PICTURES = 500;
    
  public static final int PICTURE_JPEG = 501;

  public static final int X_F1_GROUPS = 502;

  public static final int MOBILE_GROUP_NAME = 503;

  /**
   * Each _PREF id is 900 plus the id of the field with the same base name: PHONE_GENERAL 32 gives
   * 932, PHONE_HOME 29 gives 929, PHONE_WORK 27 gives 927, FAX_WORK 26 gives 926, and MOBILE_WORK
   * 35 gives 935.
   */
  public static final int PHONE_GENERAL_PREF = 932;

  public static final int PHONE_HOME_PREF = 929;

  public static final int PHONE_WORK_PREF = 927;

  public static final int FAX_WORK_PREF = 926;

  public static final int MOBILE_WORK_PREF = 935;

  public static final int PHONE_TELEX = 490;

  public static final int PHONE_TTY_TDD = 491;
  
  /**
   * Folder fields use the 300s, file fields the 200s and SMS fields the 400s.
   */
  public static final int FOLDER_NAME = 300;

  public static final int FOLDER_ROLE = 301;
  
  public static final int DATE_CREATED = 200;
  public static final int DATE_MODIFIED = 201;
  public static final int DATE_ACCESSED = 202;
  public static final int DATE_DELETED = 203;
  public static final int FILE_NAME = 204;
  public static final int FILE_BODY = 205;
  public static final int FILE_SIZE = 206;
  public static final int FILE_CTTYPE = 207;
  
  public static final int SMS_UNREAD = 400;
  public static final int SMS_SENT = 401;
  public static final int SMS_DELIVERED = 402;
  public static final int SMS_READ = 403;
  public static final int SMS_BODY = 404;
  public static final int SMS_TEL_CALLBACK = 405;
  public static final int SMS_TEL_TO = 406;
  public static final int SMS_TEL_FROM = 407;
  public static final int SMS_CDMA_PRIORITY = 408;
  public static final int SMS_GSM_REPLACEMENT_TYPE = 409;
  public static final int SMS_RECEIVED = 410;
  
  /**
   * LABEL_GENERAL (917) lies in the 900s next to the _PREF ids, and PAGER_WORK uses 1100.
   */
  public static final int LABEL_GENERAL = 917;

  public static final int PAGER_WORK = 1100;
}
