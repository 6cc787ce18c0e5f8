/*
 * Builds the text requests of an account-management exchange and reads back the server's reply,
 * both as lines of name=value pairs. Each static create method calls createTransaction, which
 * writes the version and operation lines first. It then calls setters that append one line per
 * field to the rq buffer, in call order, and getRequest or toString returns that buffer.
 * setResponse separately splits a reply into Param pairs held in params, and the get, has and is
 * methods look those pairs up by name. The request buffer and the parsed pairs share no state, so
 * setting a response leaves the built request text unchanged.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.util.Date;
import java.util.Vector;

public class AMTransaction {

	/**
	 * Operation codes sent as the value of the operation line. They are Strings, so the two named
	 * commands below travel exactly like the numbered ones.
	 */
	public static final String CMD_CHECK_USER = "1";
	public static final String CMD_CREATE_ACCOUNT = "2";
	public static final String CMD_REUSE_ACCOUNT = "3";
	public static final String CMD_CHANGE_PIN = "4";
	public static final String CMD_REQUEST_PIN = "5";
	public static final String CMD_UPDATES_CHECK = "6";
	public static final String CMD_STORE_SCHEDULE = "7";
	public static final String CMD_RESTORE_SCHEDULE = "8";
	public static final String CMD_DELETE_ACCOUNT = "9";
	public static final String CMD_UPGRADE_ACCOUNT = "10";
	public static final String CMD_UPDATE_AUTO_SYNC = "11";
	public static final String CMD_GET_ITEMS_NUMBER = "12";
	public static final String CMD_GET_MAX_NUMBER_OF_USES = "13";
	public static final String CMD_GET_PC_STATUS = "14";
	public static final String CMD_UPDATE_DEVICE = "15";
	public static final String CMD_VERIFY_NUMBER = "16";
	public static final String CMD_SEND_MSG = "17";
	public static final String CMD_GET_NUMBER_OF_USES = "18";
	public static final String CMD_SET_NUMBER_OF_USES = "19";
	public static final String CMD_GET_UNSENT_ITEMS_COUNT = "20";
	public static final String CMD_GET_ACCOUNT_STATUS = "21";
	public static final String CMD_RETRIVE_LONG_CODES = "22";
	public static final String CMD_VERIFY_AND_CHECK = "23";
	public static final String CMD_SET_AUTO_SYNC = "24";
	public static final String CMD_GET_AUTO_SYNC = "25";
	public static final String CMD_SEND_MSG_WITH_ACCOUNT_STATUS = "26";
	public static final String CMD_GET_DEVICE = "27";
	public static final String CMD_UPDATE_PHONENUMBER = "28";
	public static final String CMD_GET_TIME_ZONES = "29";
	public static final String CMD_CHANGE_TIME_ZONE = "30";
	public static final String CMD_GET_AGENDA_FILTER = "31";
	public static final String CMD_FORGOT_PIN = "32";
	public static final String CMD_UPDATE_ACCOUNT = "33";
	public static final String CMD_STORE_DEVICE_INFO = "34";
	public static final String CMD_ACTION_REPORT = "35";

    /**
     * Sent verbatim as the operation value, in the same way as the numeric codes above.
     */
    public static final String CMD_UPDATE_SID = "UpdateSID";

	public static final String CMD_GET_BILLING_OPTIONS = "GetBillingOptions";	

	/**
	 * Response pairs filled by setResponse in the order they appear in the reply; lookups return
	 * the first pair whose name matches.
	 */
	private Vector params = new Vector();
	/**
	 * Request text built up by the setters. It is only ever appended to, so calling a setter twice
	 * adds a second line rather than replacing the first.
	 */
	private StringBuffer rq = new StringBuffer();

	/**
	 * Protected, so instances come from the create methods or a subclass; an instance made without
	 * createTransaction starts with an empty request and no version or operation line.
	 */
	protected AMTransaction() {
		
	}
	
	/**
	 * Every factory goes through here, so each request it builds begins with the version line and
	 * then the operation line, e.g. createTransaction(CMD_CHECK_USER) starts as
	 * "version=1.1\r\noperation=1\r\n".
	 */
	public static AMTransaction createTransaction(String command) {
		AMTransaction a = new AMTransaction();
		a.setCommand(command);
		return a;
	}
	
	/**
	 * Fields appear in the request in the order of the setter calls below; a null or empty phone
	 * number or version is left out, because the String addParam skips it.
	 */
	public static AMTransaction createCheckUser(String phone_number, String client_ver) {
		AMTransaction a = createTransaction(CMD_CHECK_USER);
		a.setNumber(phone_number);
		a.setClientVersion(client_ver);
		return a;
	}
	
	public static AMTransaction createCreateNew() {
		return createTransaction(CMD_CREATE_ACCOUNT);
	}
	
	public static AMTransaction createReuseOld() {
		return createTransaction(CMD_REUSE_ACCOUNT);
	}

	/**
	 * Sends both the current pin and the newpin line; either is silently dropped if null or empty,
	 * since no check is made here.
	 */
	public static AMTransaction createChangePIN(String phone_number, String username, String pin, String new_pin, String client_ver) {
		AMTransaction a = createTransaction(CMD_CHANGE_PIN);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setNewPin(new_pin);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createRequestPIN(String phone_number, String username, String client_ver) {
		AMTransaction a = createTransaction(CMD_REQUEST_PIN);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createUpdatesCheck(String phone_number, String device_model, String client_ver, String base_model) {
		AMTransaction a = createTransaction(CMD_UPDATES_CHECK);
		a.setNumber(phone_number);
		a.setDeviceModel(device_model);
		a.setClientVersion(client_ver);
		a.setBaseModel(base_model);
		return a;
	}

	/**
	 * The schedule rule string is written as given, with nothing done to any '=' or line break
	 * inside it.
	 */
	public static AMTransaction createStoreSchedule(String phone_number, String username, String pin, String rule, String client_ver) {
		AMTransaction a = createTransaction(CMD_STORE_SCHEDULE);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setScheduleRule(rule);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createRestoreSchedule(String phone_number, String username, String pin, String client_ver) {
		AMTransaction a = createTransaction(CMD_RESTORE_SCHEDULE);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createDeleteAccount(String phone_number, String username, String pin, String client_ver) {
		AMTransaction a = createTransaction(CMD_DELETE_ACCOUNT);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createUpgradeAccount(String phone_number, String username, String reg_code, String client_ver) {
		AMTransaction a = createTransaction(CMD_UPGRADE_ACCOUNT);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setRegCode(reg_code);
		a.setClientVersion(client_ver);
		return a;
	}

	/**
	 * synctype is always written because int values have no skip rule, while a null modtime is
	 * dropped and a non-null one is formatted by VersitDateFormat.
	 */
	public static AMTransaction createUpdateAutoSync(String phone_number, String username, String pin, int synctype, Date modtime, String client_ver) {
		AMTransaction a = createTransaction(CMD_UPDATE_AUTO_SYNC);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setSyncType(synctype);
		a.setModificationTime(modtime);
		a.setClientVersion(client_ver);
		return a;
	}

	/**
	 * dataType is an int, so it is always sent, even when it is 0.
	 */
	public static AMTransaction createGetItemsNumber(String phone_number, String username, String pin, int dataType, String client_ver) {
		AMTransaction a = createTransaction(CMD_GET_ITEMS_NUMBER);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setDataType(dataType);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createGetMaxNumberfUses(String phone_number, String username, String client_ver) {
		AMTransaction a = createTransaction(CMD_GET_MAX_NUMBER_OF_USES);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createGetPCStatus(String phone_number, String username, String pin, String client_ver) {
		AMTransaction a = createTransaction(CMD_GET_PC_STATUS);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createUpdateDevice(String phone_number, String username, String pin, String device_id, String device_model, String client_ver, String base_model) {
		AMTransaction a = createTransaction(CMD_UPDATE_DEVICE);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setDeviceId(device_id);
		a.setDeviceModel(device_model);
		a.setClientVersion(client_ver);
		a.setBaseModel(base_model);
		return a;
	}

	/**
	 * Carries only the key and client version besides the command lines; no phone number or
	 * username is sent.
	 */
	public static AMTransaction createVerifyNumber(String key, String client_ver) {
		AMTransaction a = createTransaction(CMD_VERIFY_NUMBER);
		a.setKey(key);
		a.setClientVersion(client_ver);
		return a;
	}

	/**
	 * Seven fields follow the command lines in this order; any null or empty String among them is
	 * left out of the request.
	 */
	public static AMTransaction createSendVerificationMsg(String phone_number, String username, String key, String device_model, String classid, String base_model, String client_ver) {
		AMTransaction a = createTransaction(CMD_SEND_MSG);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setKey(key);
		a.setDeviceModel(device_model);
		a.setClassId(classid);
		a.setBaseModel(base_model);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createGetNumberofUses(String phone_number, String username, String pin, String client_ver) {
		AMTransaction a = createTransaction(CMD_GET_NUMBER_OF_USES);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setClientVersion(client_ver);
		return a;
	}

	/**
	 * The uses count is always written, including 0 or negative values.
	 */
	public static AMTransaction createSetNumberofUses(String phone_number, String username, String pin, int uses, String client_ver) {
		AMTransaction a = createTransaction(CMD_SET_NUMBER_OF_USES);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setNumUses(uses);
		a.setClientVersion(client_ver);
		return a;
	}

	public static AMTransaction createGetUnSentItemsCount(String phone_number, String username, String pin, String device_model,
			String base_model, String client_ver_str) {
		AMTransaction a = createTransaction(CMD_GET_UNSENT_ITEMS_COUNT);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setDeviceModel(device_model);
		a.setBaseModel(base_model);
		a.setClientVersion(client_ver_str);
		return a;
	}

	public static AMTransaction createGetAccountStatus(String phone_number, String user_name, String client_ver_str) {
		AMTransaction a = createTransaction(CMD_GET_ACCOUNT_STATUS);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setClientVersion(client_ver_str);
		return a;
	}

	public static AMTransaction createGetBillingOptions(String phone_number, String user_name, String client_ver_str) {
		AMTransaction a = createTransaction(CMD_GET_BILLING_OPTIONS);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setClientVersion(client_ver_str);
		return a;
	}

	/**
	 * mcc is an Integer, so passing null drops the mcc line, unlike the int fields of other
	 * factories.
	 */
	public static AMTransaction createRetrieveLongCodes(String phone_number, String user_name, String device_model,
			String client_ver_str, String base_model, Integer mcc) {
		AMTransaction a = createTransaction(CMD_RETRIVE_LONG_CODES);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setDeviceModel(device_model);
		a.setClientVersion(client_ver_str);
		a.setBaseModel(base_model);
		a.setMCC(mcc);
		return a;
	}

	public static AMTransaction createVerifyAndCheck(String key, String client_ver) {
		AMTransaction a = createTransaction(CMD_VERIFY_AND_CHECK);
		a.setKey(key);
		a.setClientVersion(client_ver);
		return a;
	}
	
	/**
	 * The boolean is sent as autobackup=1 or autobackup=0.
	 */
	public static AMTransaction createSetAutoSync(String phone_number, String user_name, String pin, boolean auto_backup, String client_ver_str) {
		AMTransaction a = createTransaction(CMD_SET_AUTO_SYNC);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setPin(pin);
		a.setAutoBackup(auto_backup);
		a.setClientVersion(client_ver_str);
		return a;
	}
	
	public static AMTransaction createGetAutoSync(String phone_number, String user_name, String pin, String client_ver_str) {
		AMTransaction a = createTransaction(CMD_GET_AUTO_SYNC);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setPin(pin);
		a.setClientVersion(client_ver_str);
		return a;
	}
	
	public static AMTransaction createSendVerificationMsgWithAccountStatus(String phone_number, String username, String key, String device_model,
				String classid, String base_model, String client_ver) {
		AMTransaction a = createTransaction(CMD_SEND_MSG_WITH_ACCOUNT_STATUS);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setKey(key);
		a.setDeviceModel(device_model);
		a.setClassId(classid);
		a.setBaseModel(base_model);
		a.setClientVersion(client_ver);
		return a;
	}
	
	public static AMTransaction createGetDevice(String phone_number, String username, String pin, String client_ver) {
		AMTransaction a = createTransaction(AMTransaction.CMD_GET_DEVICE);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setClientVersion(client_ver);
		return a;
	}
	
	public static AMTransaction createUpdatePhoneNumber(String phone_number, String username, String pin, String device_id, String new_phone_number, String client_ver) {
		AMTransaction a = createTransaction(AMTransaction.CMD_UPDATE_PHONENUMBER);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setDeviceId(device_id);
		a.setNewNumber(new_phone_number);
		a.setClientVersion(client_ver);
		return a;
	}

    /**
     * The subscriber id line comes last, after the client version, because lines follow setter
     * order.
     */
    public static AMTransaction createUpdateSID(String phone_number, String username, String pin, String device_id, String client_ver, String subscriber_id) {
        AMTransaction a = createTransaction(AMTransaction.CMD_UPDATE_SID);
        a.setNumber(phone_number);
        a.setUsername(username);
        a.setPin(pin);
        a.setDeviceId(device_id);
        a.setClientVersion(client_ver);
        a.setSubscriberId(subscriber_id);
        return a;
    }

    public static AMTransaction createGetTimeZones(String phone_number, String username, String client_ver) {
		AMTransaction a = createTransaction(AMTransaction.CMD_GET_TIME_ZONES);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setClientVersion(client_ver);
		return a;
	}

	/**
	 * Only one time zone form is sent: the numeric tz when java_tz is null, otherwise java_tz
	 * alone with tz ignored. An empty java_tz therefore sends neither, because the String addParam
	 * drops it.
	 */
	public static AMTransaction createChangeTimeZone(String phone_number, String username, String pin, int tz, String java_tz, String client_ver) {
		AMTransaction a = createTransaction(AMTransaction.CMD_CHANGE_TIME_ZONE);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		if (java_tz == null) {
			a.setTimeZoneId(tz);
		} else {
			a.setJavaTimeZoneId(java_tz);
		}
		a.setClientVersion(client_ver);
		return a;
	}

	/**
	 * The pin follows the client version here, unlike most factories, because lines follow the
	 * order of the setter calls.
	 */
	public static AMTransaction createGetAgendaFilter(String phone_number, String user_name, String client_ver_str, String pin) {
		AMTransaction a = createTransaction(CMD_GET_AGENDA_FILTER);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setClientVersion(client_ver_str);
		a.setPin(pin);
		return a;
	}
	

	/**
	 * flag is an int, so it is always written even when 0.
	 */
	public static AMTransaction createForgotPIN(String phone_number, String user_name, String client_ver, int flag) {
		AMTransaction a = createTransaction(CMD_FORGOT_PIN);
		a.setNumber(phone_number);
		a.setUsername(user_name);
		a.setClientVersion(client_ver);
		a.setFlag(flag);
		return a;
	}

	/**
	 * A null or empty email omits the email line while the other fields are still sent.
	 */
	public static AMTransaction createUpdateAccount(String phone_number, String client_ver, String username, String pin, String email) {
		AMTransaction a = createTransaction(CMD_UPDATE_ACCOUNT);
		a.setNumber(phone_number);
		a.setClientVersion(client_ver);
		a.setUsername(username);
		a.setPin(pin);
		a.setEmail(email);
		return a;
	}

	public static AMTransaction createStoreDeviceInfo(String phone_number, String username, String client_ver, String devinf) {
		AMTransaction a = createTransaction(CMD_STORE_DEVICE_INFO);
		a.setNumber(phone_number);
		a.setClientVersion(client_ver);
		a.setUsername(username);
		a.setDevinf(devinf);
		return a;
	}

	/**
	 * Stamps the request with the current time through setDateTime, so the datetime value is taken
	 * when this factory runs, not when the request is later sent.
	 */
	public static AMTransaction createActionReport(String phone_number, String username, String pin, String device_id, String client_ver, int action, int result) {
		AMTransaction a = createTransaction(CMD_ACTION_REPORT);
		a.setNumber(phone_number);
		a.setUsername(username);
		a.setPin(pin);
		a.setDeviceId(device_id);
		a.setClientVersion(client_ver);
		a.setDateTime(new Date());
		a.setAction(action);
		a.setResult(result);
		return a;
	}

	/**
	 * Returns the accumulated request text; every line, including the last, ends in "\r\n".
	 */
	public String toString() {
		return rq.toString();
	}

	/**
	 * Gives the same text as toString.
	 */
	public String getRequest() {
		return toString();
	}

	/**
	 * Replaces any earlier parsed reply with Param pairs, one per line, split at the first '=' so
	 * values may themselves contain '='. A '\r' just before '\n' is dropped, so CRLF and LF
	 * endings both work. For example "result=0\r\nurl=a=b\n" gives result -> "0" and url -> "a=b".
	 * A null response throws NullPointerException at the first indexOf.
	 */
	public void setResponse(String response) {
		params.removeAllElements();

		int lineStart = 0;
		while (true) {
			// Only lines terminated by '\n' are handled in this loop; a last line without one is
			// handled after it.
			int lineEnd = response.indexOf('\n', lineStart);
			if (lineEnd == -1)
				break;
			// The search starts at this line but can run past it, so a separator beyond lineEnd
			// means this line has no '=' and parsing of later newline-terminated lines stops here.
			int separator = response.indexOf('=', lineStart);
			if (separator == -1 || separator > lineEnd)
				break;
			// charAt(lineEnd - 1) is only reached when an '=' lies before the '\n', so lineEnd is at
			// least 1 here.
			params.addElement(new Param(response.substring(lineStart, separator), (response.charAt(lineEnd - 1) == '\r') ? response.substring(separator + 1, lineEnd - 1) : response.substring(
					separator + 1, lineEnd)));

			// Moves past the '\n' so the next search starts on the following line.
			lineStart = lineEnd + 1;
		}
		// A final line with no newline is still read, e.g. "result=0\nstatus=2" also yields status
		// -> "2". When the reply ends in a newline, lineStart equals the length and nothing more
		// is added; an empty reply leaves params empty.
		if (lineStart != response.length()) {
			int separator = response.indexOf('=', lineStart);
			if (separator != -1)
				params.addElement(new Param(response.substring(lineStart, separator), response.substring(separator + 1, response.length())));
		}
	}

	/**
	 * Skips null and empty values, so optional String fields are simply absent from the request;
	 * otherwise the name and value are written as given.
	 */
	private void addParam(String name, String value) {
		if (value == null || value.length() == 0)
			return;
		rq.append(name);
		rq.append('=');
		rq.append(value);
		rq.append("\r\n");
	}

	/**
	 * A null Integer is omitted; otherwise its decimal text goes through the String overload.
	 */
	private void addParam(String name, Integer value) {
		if (value == null)
			return;
		addParam(name, value.toString());
	}
	
	/**
	 * Has no skip rule: every int is written, including 0, e.g. setSyncType(0) adds "synctype=0".
	 */
	private void addParam(String name, int value) {
		rq.append(name);
		rq.append('=');
		rq.append(value);
		rq.append("\r\n");
	}

	/**
	 * Null dates are omitted. Others are written in versit date-time form with false passed to
	 * dateTimeToVersit, the same flag parseDate uses when reading dates back.
	 */
	private void addParam(String name, Date value) {
		if (value == null)
			return;
		rq.append(name);
		rq.append('=');
		rq.append(VersitDateFormat.dateTimeToVersit(value, false));
		rq.append("\r\n");
	}

	/**
	 * Writes the version line from PROTOVER and then the operation line; createTransaction calls
	 * it straight after construction, so these two lines lead the request.
	 */
	private void setCommand(String command) {
		addParam(VERSION, PROTOVER);
		addParam(OPERATION, command);
	}

	/**
	 * Any setter called after a factory returns appends its line after the fields that factory
	 * already wrote.
	 */
	public void setPlatform(String platform) {
		addParam(PLATFORM, platform);
	}

	public void setNumber(String phone_number) {
		addParam(NUMBER, phone_number);
	}

	public void setUsername(String username) {
		addParam(USERNAME, username);
	}

	public void setPin(String pin) {
		addParam(PIN, pin);
	}
	
	/**
	 * Encodes the flag as pinsms=1 or pinsms=0, and unlike the String fields it is always written.
	 */
	public void setPinSms(boolean pinsms) {
		addParam(PINSMS, pinsms ? 1 : 0);
	}

	public void setDeviceId(String device_id) {
		addParam(DEVICE_ID, device_id);
	}

	public void setDeviceModel(String device_model) {
		addParam(DEVICE_MODEL, device_model);
	}

	public void setBrandingId(String branding_id) {
		addParam(BRANDING_ID, branding_id);
	}

	public void setClientVersion(String ver) {
		addParam(CLIENTVER, ver);
	}

	public void setBaseModel(String base_model) {
		addParam(BASE_MODEL, base_model);
	}

	/**
	 * Always written, since int values are never skipped.
	 */
	public void setTimeZoneId(int tz_id) {
		addParam(TIMEZONEID, tz_id);
	}
	
	public void setJavaTimeZoneId(String java_tz_id) {
		addParam(JAVATIMEZONEID, java_tz_id);
	}

	public void setEmail(String email) {
		addParam(EMAIL, email);
	}

	public void setNewPin(String new_pin) {
		addParam(NEWPIN, new_pin);
	}

	public void setScheduleRule(String rule) {
		addParam(RULE, rule);
	}

	public void setRegCode(String regcode) {
		addParam(REGCODE, regcode);
	}

	public void setSyncType(int sync_type) {
		addParam(SYNC_TYPE, sync_type);
	}

	public void setModificationTime(Date modtime) {
		addParam(MODTIME, modtime);
	}

	public void setDataType(int data_type) {
		addParam(DATATYPE, data_type);
	}

	public void setKey(String key) {
		addParam(KEY, key);
	}
	
	public void setClassId(String classid) {
		addParam(CLASSID, classid);
	}

	/**
	 * A null mcc adds no line.
	 */
	public void setMCC(Integer mcc) {
		addParam(MCC, mcc);
	}

	public void setAutoBackup(boolean is_on) {
		addParam(AUTOBACKUP, is_on ? 1 : 0);
	}

	public void setNumUses(int num_uses) {
		addParam(USES, num_uses);
	}
	
	public void setNewNumber(String new_number) {
		addParam(NEW_NUMBER, new_number);
	}

	public void setFlag(int flag) {
		addParam(FLAG, flag);
	}

    public void setSessionId(String session_id) {
        addParam(SESSIONID, session_id);
    }

	public void setDevinf(String devinf) {
		addParam(DEVINF, devinf);
	}

	/**
	 * A null date adds no line; others use the versit date-time form.
	 */
	public void setDateTime(Date dt) {
		addParam(DATETIME, dt);
	}
	
	public void setAction(int action) {
		addParam(ACTION, action);
	}
	
	public void setDeviceName(String device_name) {
		addParam(DEVICE_NAME, device_name);
	}

	public void setSubscriberId(String subscriber_id) {
		addParam(SID, subscriber_id);
	}

	public void setResult(int result) {
		addParam(RESULT, result);
	}

	/**
	 * A linear, case-sensitive scan returning the first pair with this name, or null. When a reply
	 * repeats a name, the later pairs are never returned.
	 */
	private Param findParam(String name) {
		for (int i = 0; i < params.size(); i++)
			if (((Param) params.elementAt(i)).getName().equals(name))
				return (Param) params.elementAt(i);
		return null;
	}

	/**
	 * Turns a missing field into an IllegalArgumentException that names it. The int getters pass
	 * this through, along with any NumberFormatException from parseInt.
	 */
	private Param getParam(String name) {
		Param p = findParam(name);
		if (p == null)
			throw new IllegalArgumentException(name + " response parameter not found");
		return p;
	}

	/**
	 * Values shorter than eight characters, such as "0", give null instead of reaching
	 * versitToDate; longer values are parsed with the same false flag used when writing dates.
	 */
	private Date parseDate(String value) {
		return (value.length() < 8) ? null : VersitDateFormat.versitToDate(value, false);
	}

	// response values
	public int getResult() {
		// Throws if result is absent; the value can be compared against the RESULT_ codes declared
		// below.
		return Integer.parseInt(getParam(AMTransaction.RESULT).getValue());
	}

	public String getUserName() {
		return getParam(AMTransaction.USERNAME).getValue();
	}

	public int getStatus() {
		return Integer.parseInt(getParam(AMTransaction.STATUS).getValue());
	}

	/**
	 * Lets callers test for model_id before getModelId, which throws when it is missing.
	 */
	public boolean hasModelId() {
		return findParam(AMTransaction.MODEL_ID) != null;
	}
	
	public int getModelId() {
		return Integer.parseInt(getParam(AMTransaction.MODEL_ID).getValue());
	}

	public boolean hasExpirationDate() {
		return findParam(AMTransaction.EXPIRATION_DATE) != null;
	}

	/**
	 * Throws when expire_dt is absent, and returns null when it is present but shorter than eight
	 * characters, so "0" gives null.
	 */
	public Date getExpirationDate() {
		return parseDate(getParam(AMTransaction.EXPIRATION_DATE).getValue());
	}

	/**
	 * True only when expire_dt is present and not the literal "0". Any other value counts, even
	 * one that parseDate turns into null, such as "1".
	 */
	public boolean isExpirationDate() {
		Param p = findParam(AMTransaction.EXPIRATION_DATE);
		return p != null && !p.getValue().equals("0");
	}

	public boolean hasPin() {
		return findParam(AMTransaction.PIN) != null;
	}
		
	public String getPin() {
		return getParam(AMTransaction.PIN).getValue();
	}

	/**
	 * An optional field: returns null rather than throwing when url is missing.
	 */
	public String getUrl() {
		Param p = findParam(AMTransaction.URL);
		return (p != null) ? p.getValue() : null;
	}
	
	public String getRule() {
		return getParam(AMTransaction.RULE).getValue();
	}

	public int getSyncType() {
		return Integer.parseInt(getParam(AMTransaction.SYNC_TYPE).getValue());
	}
	
	public Date getModificationTime() {
		return parseDate(getParam(AMTransaction.MODTIME).getValue());
	}
	
	public int getItemsNum() {
		return Integer.parseInt(getParam(AMTransaction.ITEMSNUM).getValue());
	}

	public int getMaxNumUses() {
		return Integer.parseInt(getParam(AMTransaction.MAXUSES).getValue());
	}

	public boolean hasNumber() {
		return findParam(AMTransaction.NUMBER) != null;
	}

	public String getNumber() {
		return getParam(AMTransaction.NUMBER).getValue();
	}
	
	public int getNumUses() {
		return Integer.parseInt(getParam(AMTransaction.USES).getValue());
	}
	
	public int getUnsentItemsCount() {
		return Integer.parseInt(getParam(AMTransaction.ITEMS).getValue());
	}

	public boolean hasAccountStates() {
		return findParam(AMTransaction.ACCOUNT_STATES) != null;
	}

	/**
	 * Splits account_states on '|', also handing '\\' to the tokenizer, and returns the tokens as
	 * Strings in order; throws if the field is absent.
	 */
	public Vector getAccountStates() {
		Vector result = new Vector();
		StringTokenizerStrict st = new StringTokenizerStrict(getParam(AMTransaction.ACCOUNT_STATES).getValue(), '|', '\\');

		while (st.hasMoreTokens())
			result.addElement(st.nextToken());

		return result;
	}

	public int getAccountStatus() {
		return Integer.parseInt(getParam(AMTransaction.ACCOUNTSTATUS).getValue());
	} 

	/**
	 * Each '|' token is split on ':' into a key and a value, e.g. "a:1|b:2" gives two
	 * BillingOption entries. A token that yields only one piece is skipped, and pieces after the
	 * second are ignored.
	 */
	public Vector getBillingOptions() {
		Vector result = new Vector();
		StringTokenizerStrict st = new StringTokenizerStrict(getParam(AMTransaction.BILLING_OPTIONS).getValue(), '|', '\\');

		while (st.hasMoreTokens()) {
			StringTokenizerStrict st2 = new StringTokenizerStrict(st.nextToken(), ':');
			if (st2.hasMoreTokens()) {
				String key = st2.nextToken();
				if (st2.hasMoreTokens())
					result.addElement(new BillingOption(key, st2.nextToken()));
			}
		}
		return result;
	}

	/**
	 * Both filter getters throw when their field is missing from the reply.
	 */
	public String getCalendarFilter() {
		return getParam(AMTransaction.CAL_FILTER).getValue();
	}

	public String getTasksFilter() {
		return getParam(AMTransaction.TODO_FILTER).getValue();
	}

	/**
	 * Optional like getUrl: null when device_id is absent.
	 */
	public String getDeviceId() {
		Param p = findParam(AMTransaction.DEVICE_ID);
		return (p != null) ? p.getValue() : null;
	}

	/**
	 * Each ';' entry of resultstring is cut at its first ':' into the first two CountryInfo values
	 * and paired with the next token of resultstring2 and sms_prefixes, when present. These lists
	 * advance only for entries containing ':'. So "A:x;bad;B:y" with resultstring2 "1;2" gives A
	 * with 1 and B with 2, and exhausted or missing lists give null. Returns null, not an empty
	 * Vector, when no entry has a ':'.
	 */
	public Vector getCountryList() {
		Vector countries = null;
		StringTokenizerStrict st = new StringTokenizerStrict(getParam(AMTransaction.RESULTSTRING).getValue(), ';', '\\');
		StringTokenizerStrict dialingCodes = null;
		StringTokenizerStrict smsPrefixes = null;
		Param p = findParam(AMTransaction.RESULTSTRING2);
		if (p != null) {
			dialingCodes = new StringTokenizerStrict(p.getValue(), ';', '\\');
		}
		p = findParam(AMTransaction.SMS_PREFIXES);
		if (p != null) {
			smsPrefixes = new StringTokenizerStrict(p.getValue(), ';', '\\');
		}
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			int colon = entry.indexOf(':');
			if (colon != -1) {
				// Created lazily, which is why the method returns null when no entry qualifies.
				if (countries == null) {
					countries = new Vector();
				}
				String dialing_code = null;
				if (dialingCodes != null && dialingCodes.hasMoreTokens()) {
					dialing_code = dialingCodes.nextToken();
				}
				String sms_prefix = null;
				if (smsPrefixes != null && smsPrefixes.hasMoreTokens()) {
					sms_prefix = smsPrefixes.nextToken();
				}
				countries.addElement(new CountryInfo(entry.substring(0, colon), entry.substring(colon + 1), dialing_code, sms_prefix));
			}
		}
		return countries;
	}

	/**
	 * Reads five ',' fields in order: mode, month, day, day of week, and a long time value. For
	 * example "1,3,0,1,7200" sets mode 1, month 3, day 0, dayOfWeek 1 and time 7200; a non-numeric
	 * field throws NumberFormatException.
	 */
	private TimeZoneInfo.ShiftDate parseShiftDate(String s) {
		StringTokenizerStrict st = new StringTokenizerStrict(s, ',');
		TimeZoneInfo.ShiftDate result = new TimeZoneInfo.ShiftDate();
		result.setMode(Integer.parseInt(st.nextToken()));
		result.setMonth(Integer.parseInt(st.nextToken()));
		result.setDay(Integer.parseInt(st.nextToken()));
		result.setDayOfWeek(Integer.parseInt(st.nextToken()));
		result.setTime(Long.parseLong(st.nextToken()));
		return result;
	}

	/**
	 * Splits resultstring on ';' into groups and each group on '|'. Every five tokens become one
	 * TimeZoneInfo: name, numeric id, offset in minutes, daylight flag (nonzero is true) and a
	 * shift field. Returns null instead of an empty Vector when nothing was parsed.
	 */
	public Vector getTimeZoneList() {
		Vector result = new Vector();

		StringTokenizerStrict st = new StringTokenizerStrict(getParam(AMTransaction.RESULTSTRING).getValue(), ';');

		while (st.hasMoreTokens()) {

			StringTokenizerStrict st2 = new StringTokenizerStrict(st.nextToken(), '|');
			
			// Each pass consumes five tokens, so one group may hold several zones back to back,
			// e.g. "A|1|60|0|0|B|2|120|1|1,3,0,1,0/1,10,0,1,0" yields A and then B.
			while (st2.hasMoreTokens()) {

				TimeZoneInfo tzinf = new TimeZoneInfo();
				tzinf.setName(st2.nextToken());
				tzinf.setId(Integer.parseInt(st2.nextToken()));
				tzinf.setOffsetInMinutes(Integer.parseInt(st2.nextToken()));
				tzinf.setDayLight(Integer.parseInt(st2.nextToken()) != 0);

				String s = st2.nextToken();
				// Start and end dates are set only when '/' appears after the first character; a
				// value such as "0" leaves both unset.
				int n = s.indexOf('/');
				if (n > 0) {
					tzinf.setStartDate(parseShiftDate(s.substring(0, n)));
					tzinf.setEndDate(parseShiftDate(s.substring(n + 1)));
				}

				result.addElement(tzinf);
			}
		}

		// Callers get null rather than an empty list when the reply held no zones.
		if (result.isEmpty())
			result = null;

		return result;
	}

	/**
	 * Wire names of request and response fields. One name serves both directions, e.g. USERNAME is
	 * written by setUsername and read by getUserName.
	 */
	private static final String VERSION = "version";
	private static final String OPERATION = "operation";
	private static final String STATUS = "status";
	private static final String RESULT = "result";
	private static final String RESULTSTRING = "resultstring";
	private static final String RESULTSTRING2 = "resultstring2";
	private static final String SMS_PREFIXES = "sms_prefixes";
	private static final String NUMBER = "number";
	private static final String USERNAME = "username";
	private static final String PIN = "pin";
	private static final String PINSMS = "pinsms";
	private static final String DEVICE_ID = "device_id";
	private static final String DEVICE_MODEL = "device_model";
	private static final String PLATFORM = "platform";
	private static final String BRANDING_ID = "branding_id";
	private static final String CLIENTVER = "clientver";
	private static final String BASE_MODEL = "base_model";
	private static final String RULE = "rule";
	private static final String REGCODE = "regcode";
	/**
	 * Not a field name but the value sent on the version line of every request built by
	 * createTransaction.
	 */
	private static final String PROTOVER = "1.1";
	private static final String URL = "url";
	private static final String SYNC_TYPE = "synctype";
	private static final String MODTIME = "modtime";
	private static final String ITEMSNUM = "itemsnum";
	private static final String MAXUSES = "maxuses";
	private static final String CAL_FILTER = "calfilter";
	private static final String TODO_FILTER = "todofilter";
	private static final String TIMEZONEID = "tz";
	private static final String JAVATIMEZONEID = "java_tz";
	private static final String EMAIL = "email";
	private static final String NEWPIN = "newpin";
	private static final String USES = "uses";
	private static final String NEW_NUMBER = "new_number";
	private static final String FLAG = "flag";
	private static final String ACCOUNTSTATUS = "accountstatus";
	private static final String ACCOUNT_STATES = "account_states";
	private static final String BILLING_OPTIONS = "billing_options";
	private static final String KEY = "key";
	private static final String CLASSID = "classid";
	private static final String DATATYPE = "datatype";
	private static final String MCC = "mcc";
	private static final String AUTOBACKUP = "autobackup";
	private static final String ITEMS = "items";
	private static final String MODEL_ID = "model_id";
	private static final String EXPIRATION_DATE = "expire_dt";
    private static final String SESSIONID = "sessionid";
    private static final String DEVINF = "devinf";
    private static final String DATETIME = "datetime";
    private static final String ACTION = "action";
    private static final String DEVICE_NAME = "device_name";
    private static final String SID = "sid";

	/**
	 * Public int codes for callers to compare with parsed reply values. The groups reuse small
	 * numbers, e.g. 1 is UPDATE, RESULT_FAILED, NOT_TRIAL, VIA_SMS and VERIFY_STATUS_OK, so a
	 * value is meaningful only together with the getter it came from.
	 */
	public static final int NO_UPDATES = 0;
	public static final int UPDATE = 1;
	public static final int UPDATE_MANDATORY = 2;

	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_FMS_CONNECTION_FAILED = 2;
	public static final int RESULT_WRONG_PIN = 3;
	public static final int RESULT_OPERATION_NOT_ALLOWED = 4;
	public static final int RESULT_DEVICE_LOCKED = 5;
	public static final int RESULT_USER_NOT_ELIGIBLE = 6;
	public static final int RESULT_OPERATION_CANCELLED = 7;
	public static final int RESULT_UNKNOWN_OPERATION = 8;
	public static final int RESULT_INVALID_LOGON_DEVICE = 9;
	public static final int RESULT_USERNAME_IN_USE = 10;
	public static final int RESULT_ACCOUNT_LOCKED = 11;
	public static final int RESULT_INVALID_ACCOUNT = 12;

	public static final int NOT_TRIAL = 1;
	public static final int TRIAL_NOT_EXPIRED = 2;
	public static final int TRIAL_EXPIRED = 3;
	public static final int PAID_EXPIRED = 4;
	public static final int NONE = 5;
	
	public static final int VIA_SMS = 1;
	public static final int VIA_EMAIL = 2;
	
	public static final int NO_EMAIL = 3;

	public static final int VERIFY_STATUS_OK = 1;
	public static final int VERIFY_STATUS_NO_PAIR = 2;
	public static final int VERIFY_STATUS_NO_USER = 3;
	
	/**
	 * An immutable name and value pair built by setResponse; the value excludes the '=' and, for
	 * newline-terminated lines, any trailing '\r'.
	 */
	private static class Param {
		private String name;
		private String value;

		Param(String _name, String _value) {
			name = _name;
			value = _value;
		}

		String getName() {
			return name;
		}

		String getValue() {
			return value;
		}
	}
}
