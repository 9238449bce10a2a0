/*
 * Holds the integer codes of the YMSG wire protocol: commands, header statuses, field-value types,
 * user-status flag bits and body-field keys. YMsg writes a command as a 16-bit short at header
 * bytes 10-11 and a status as a 32-bit int at bytes 12-15. These follow the four magic bytes,
 * version, vendor id and body length. Body keys travel as decimal text, not binary. All members
 * are compile-time constants, so callers inline the values and must be recompiled when one
 * changes.
 */
package com.yahoo.everywhere.j2me.Messenger;

/**
 * Protocol constants.
 */
public class YM_CONST {
	//
	// YMSG Commands
	//
	public static final int VERSION = 0x0000;
	/**
	 * YMsg stores commands as short; every value here is at most 0x0326 (806), so each survives
	 * writeShort/readShort unchanged and still equals its int constant after widening.
	 */
	public static final int YES_USER_LOGIN = 0x0001;
	public static final int YES_USER_LOGOFF = 0x0002;
	public static final int YES_USER_AWAY = 0x0003;
	public static final int YES_USER_BACK = 0x0004;
	public static final int YES_GET_USER_MSGS = 0x0005;
	public static final int YES_USER_HAS_MSG = 0x0006;
	public static final int YES_ACTIVATE_ID = 0x0007;
	public static final int YES_DEACTIVATE_ID = 0x0008;
	public static final int YES_GET_MAIL_STATUS = 0x0009;
	public static final int YES_GET_USER_STATUS = 0x000A;
	public static final int YES_USER_HAS_MAIL = 0x000B;
	public static final int YES_START_CONFERENCE = 0x000C;
	public static final int YES_CALENDAR_ALERT = 0x000D;
	public static final int YES_USER_PERSONAL_MESSAGE = 0x000E;
	public static final int YES_UPDATE_BUDDY_LIST = 0x000F;
	public static final int YES_UPDATE_ID_LIST = 0x0010;
	public static final int YES_UPDATE_IGNORE_LIST = 0x0011;
	public static final int YES_PING = 0x0012;
	public static final int YES_UPDATE_GROUP = 0x0013;
	public static final int YES_SYSTEM_MESSAGE = 0x0014;
	public static final int YES_CLIENT_PEER_STATS = 0x0015;
	public static final int YES_CLIENT_ALERT_STATS = 0x0016;
	public static final int YES_IM_ENABLE_VOICE = 0x004A;
	public static final int YES_USER_SEND_MESG = 0x004B;
	public static final int YES_SEND_PORT_CHECK = 0x004C;
	public static final int YES_STATS = 0x0051;
	public static final int YES_USER_LOGIN_2 = 0x0054;
	public static final int YES_PRELOGIN_DATA = 0x0055;
	public static final int YES_GET_COOKIE_DATA = 0x0056;
	public static final int YES_HELO = 0x0057;
	public static final int YES_ADD_BUDDY = 0x0083;
	public static final int YES_REMOVE_BUDDY = 0x0084;
	public static final int YES_MODIFY_IGNORE_LIST = 0x0085;
	public static final int YES_DENY_BUDDY_ADD = 0x0086;
	public static final int YES_RENAME_GROUP = 0x0089;
	public static final int YES_NEWS_ALERTS = 0x012C;
	public static final int YES_ANON_LOGOFF = 0x0322;
	public static final int YES_ANON_HAS_MSG = 0x0326;

	//
	// YMSG Status
	//
	public static final int YES_STATUS_ERR = 0xFFFFFFFF;
	/**
	 * As Java ints, 0xFFFFFFFF above is -1 and this value is -3; writeInt and readInt carry both
	 * through the header unchanged.
	 */
	public static final int YES_STATUS_DUPLICATE = 0xFFFFFFFD;
	/**
	 * readFromByteArray expects a run of partial-list frames to end with this status and logs any
	 * other final status as an incorrect termination.
	 */
	public static final int YES_STATUS_OK = 0x00000000;
	public static final int YES_STATUS_NOTIFY = 0x00000001;
	public static final int YES_STATUS_NOT_AVAILABLE = 0x00000002;
	public static final int YES_STATUS_NEW_BUDDYOF = 0x00000003;
	/**
	 * With this status, readFromByteArray appends the bodies of directly following frames that
	 * have the same command, marking each with ESC so a split value rejoins under its key. It
	 * stops after the first frame without this status or before one with another command.
	 */
	public static final int YES_STATUS_PARTIAL_LIST = 0x00000005;
	public static final int YES_STATUS_SAVED_MESG = 0x00000006;
	public static final int YES_STATUS_BUDDYOF_DENIED = 0x00000007;
	public static final int YES_STATUS_INVALID_USER = 0x00000008;
	public static final int YES_STATUS_BAD_UDBID = 0x0000000A;
	public static final int YES_STATUS_INVITED = 0x0000000B;
	public static final int YES_STATUS_DONT_DISTURB = 0x0000000C;
	public static final int YES_STATUS_DISTURB_ME = 0x0000000D;
	public static final int YES_STATUS_NEW_BUDDYOF_AUTH = 0x0000000F;
	public static final int YES_STATUS_WEB_MESG = 0x00000010;
	public static final int YES_STATUS_SPECIFIC_SNDR = 0x00000016;
	public static final int YES_STATUS_INCOMP_VERSION = 0x00000018;
	/**
	 * YMsg.reset assigns this as the status of a new or cleared message.
	 */
	public static final int YES_STATUS_UNKNOWN_USER = 0x5A55AA55;
	public static final int YES_STATUS_KNOWN_USER = 0x5A55AA56;

	//
	// Field types
	//
	public static final int YMSG_FLD_TYPE_INT = 1;
	public static final int YMSG_FLD_TYPE_LONG = 2;
	public static final int YMSG_FLD_TYPE_CHAR = 3;

	//
	// User Status
	//
	public static final int YMSG_FLAG_USER_IN_PAGER = 1; // 01b
	/**
	 * Flags are distinct single bits, so several fit in one int: pager plus chat combine with | to
	 * give 3, tested back with &.
	 */
	public static final int YMSG_FLAG_USER_IN_CHAT = 2; // 10b
	public static final int YMSG_FLAG_USER_IN_GAMES = 4;// 100b
	public static final int YMSG_FLAG_VOICE_CONF = 256;// 100000000b

	//
	// YMSG Keys
	//
	public static final int YMSG_FLD_USER_NAME = 0;
	/**
	 * On reading, any decimal key is parsed with Integer.valueOf and kept, so numbers not listed
	 * here, such as the gaps 27-30 and 52-58, still reach bodyFields.
	 */
	public static final int YMSG_FLD_CURRENT_ID = 1;
	public static final int YMSG_FLD_ACTIVE_ID = 2;
	public static final int YMSG_FLD_USER_ID = 3;
	public static final int YMSG_FLD_SENDER = 4;
	public static final int YMSG_FLD_TARGET_USER = 5;
	public static final int YMSG_FLD_PASSWORD = 6;
	/**
	 * A key may repeat: with buddies a and b, getBodyField(YMSG_FLD_BUDDY, false) returns "a&b&",
	 * and with useFirst true it returns "a".
	 */
	public static final int YMSG_FLD_BUDDY = 7;
	public static final int YMSG_FLD_NUM_BUDDIES = 8;
	public static final int YMSG_FLD_NUM_EMAILS = 9;
	public static final int YMSG_FLD_AWAY_STATUS = 10;
	public static final int YMSG_FLD_SESSION_ID = 11;
	public static final int YMSG_FLD_IP_ADDRESS = 12;
	public static final int YMSG_FLD_FLAG = 13;
	/**
	 * getBodyString encodes a field as key, NUL, value, NUL, so this key with value hi becomes the
	 * characters 1, 4, NUL, h, i, NUL.
	 */
	public static final int YMSG_FLD_MSG = 14;
	public static final int YMSG_FLD_TIME = 15;
	public static final int YMSG_FLD_ERR_MSG = 16;
	public static final int YMSG_FLD_PORT = 17;
	public static final int YMSG_FLD_MAIL_SUBJECT = 18;
	public static final int YMSG_FLD_AWAY_MSG = 19;
	public static final int YMSG_FLD_URL = 20;
	public static final int YMSG_FLD_ALERT_TIME = 21;
	public static final int YMSG_FLD_NEWS = 22;
	public static final int YMSG_FLD_DEV_SPEED = 23;
	public static final int YMSG_FLD_WEB_ID = 24;
	public static final int YMSG_FLD_USER_ALERT_STATS = 25;
	public static final int YMSG_FLD_PERR_STATS = 26;
	public static final int YMSG_FLD_COMMAND = 31;
	public static final int YMSG_FLD_STATUS = 32;
	public static final int YMSG_FLD_NUM_NEWS = 33;
	public static final int YMSG_FLD_NUM_MSGS = 34;
	public static final int YMSG_FLD_ITEM = 35;
	public static final int YMSG_FLD_OLD_GRP_NAME = 36;
	public static final int YMSG_FLD_NEW_GRP_NAME = 37;
	public static final int YMSG_FLD_EXPIRATION_TIME = 38;
	public static final int YMSG_FLD_NUM_PERSONAL_MSGS = 39;
	public static final int YMSG_FLD_SYS_MSG_CODE = 40;
	public static final int YMSG_FLD_MSG_NUM = 41;
	public static final int YMSG_FLD_FROM_EMAIL = 42;
	public static final int YMSG_FLD_FROM_NAME = 43;
	public static final int YMSG_FLD_ADD_ID = 44;
	public static final int YMSG_FLD_DELETE_ID = 45;
	public static final int YMSG_FLD_DEBUG_INFO = 46;
	public static final int YMSG_FLD_CUSTOM_DND_STATUS = 47;
	public static final int YMSG_FLD_CONTAINS_TAGS = 48;
	public static final int YMSG_FLD_APPNAME = 49;
	public static final int YMSG_FLD_AD_SPACE_ID = 51;
	public static final int YMSG_FLD_COOKIE = 59;
	public static final int YMSG_FLD_DEVICE_TYPE = 60;
	public static final int YMSG_FLD_IMV_ID = 63;
	public static final int YMSG_FLD_IMV_FLAG = 64;
	public static final int YMSG_FLD_BUDDY_GRP_NAME = 65;
	public static final int YMSG_FLD_ERROR_CODE = 66;
	public static final int YMSG_FLD_STAT_TYPE = 78;
	public static final int YMSG_FLD_IMIP_SERVICE = 79;
	public static final int YMSG_FLD_IMIP_LOGIN = 80;
	public static final int YMSG_FLD_BUDDY_LIST = 87;
	public static final int YMSG_FLD_IGNORE_LIST = 88;
	public static final int YMSG_FLD_IDENTITY_LIST = 89;
	public static final int YMSG_FLD_HAS_MAIL = 90;
	public static final int YMSG_FLD_ANON_NAME = 91;
	public static final int YMSG_FLD_ANON_ID = 92;
	public static final int YMSG_FLD_CHALLENGE = 94;
	public static final int YMSG_FLD_OLD_PASSWORD = 96;
	public static final int YMSG_FLD_UTF8_FLAG = 97;
	public static final int YMSG_FLD_COUNTRY_CODE = 98;
	public static final int YMSG_FLD_COBRAND_CODE = 99;
	public static final int YMSG_FLD_DATE = 100;
	public static final int YMSG_FLD_IMV_DATA = 101;
}
