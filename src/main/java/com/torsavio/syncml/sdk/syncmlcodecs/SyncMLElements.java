/*
 * Builds, per protocol version, the table of SyncML element descriptors that the inherited
 * ElementsMap holds. Each element gets an int id from the TN_ constants, a second per-element
 * number, its tag name and a group value of 0, 1 or 2. The constructor registers the elements
 * through putToMap group by group, each time after creating that group's three Hashtables. A
 * version of 2 or more adds elements that a version-1 table lacks, such as Move, SourceParent,
 * TargetParent and several device-info entries. The SML_PROTO_ constants are status codes kept
 * alongside the ids; nothing in this class reads them.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;

public class SyncMLElements extends ElementsMap {

    /**
     * Ids 1 to 41 belong to the elements registered with group value 0, and each number in that
     * range is used exactly once, so a new element in this group takes 42.
     */
    public static final int TN_SYNCML = 1;

    public static final int TN_SYNCHDR = 2;

    /**
     * TN_VERSION is registered under the tag name VerDTD, not Version; the element named Version
     * is TN_METINF_VERSION in group 1.
     */
    public static final int TN_VERSION = 3;

    public static final int TN_PROTO = 4;

    public static final int TN_SESSIONID = 5;

    public static final int TN_MSGID = 6;

    public static final int TN_SYNCBODY = 7;

    public static final int TN_TARGET = 8;

    public static final int TN_SOURCE = 9;

    public static final int TN_LOCURI = 10;

    public static final int TN_META = 11;

    public static final int TN_STATUS = 12;

    public static final int TN_CMDID = 13;

    public static final int TN_FINAL = 14;

    public static final int TN_MSGREF = 15;

    public static final int TN_CMDREF = 16;

    public static final int TN_CMD = 17;

    public static final int TN_SOURCEREF = 18;

    public static final int TN_TARGETREF = 19;

    public static final int TN_DATA = 20;

    public static final int TN_CHAL = 21;

    public static final int TN_ALERT = 22;

    public static final int TN_ITEM = 23;

    public static final int TN_CRED = 24;
    
    /**
     * The declarations are not in numeric order: TN_ADD is 30 while its neighbours are 24 and 36.
     * Scan the values, not the positions, before choosing a new id.
     */
    public static final int TN_ADD = 30;

    public static final int TN_MOVE = 36;

    public static final int TN_LOCNAME = 25;

    public static final int TN_RESPURI = 26;

    public static final int TN_GET = 27;
    
    public static final int TN_MAP = 31;

    public static final int TN_MAPITEM = 32;

    public static final int TN_REPLACE = 34;
    
    public static final int TN_RESULTS = 28;

    public static final int TN_SYNC = 29;

    public static final int TN_NUMBEROFCHANGES = 33;

    public static final int TN_DELETE = 35;

    public static final int TN_NORESP = 40;

    public static final int TN_PUT = 41;
    
    public static final int TN_TARGETPARENT = 39;

    public static final int TN_SOURCEPARENT = 38;
       
    public static final int TN_MOREDATA = 37;

    /**
     * Ids 101 to 114 belong to the elements registered with group value 1, each used once;
     * TN_METINF_MAXOBJSIZE takes 108 although it is declared last.
     */
    public static final int TN_METINF_FORMAT = 101;

    public static final int TN_METINF_TYPE = 102;

    public static final int TN_METINF_MAXMSGSIZE = 103;

    public static final int TN_METINF_ANCHOR = 104;

    public static final int TN_METINF_LAST = 105;

    public static final int TN_METINF_NEXT = 106;

    public static final int TN_METINF_NEXTNONCE = 107;

    public static final int TN_METINF_SIZE = 109;

    public static final int TN_METINF_EMI = 110;

    public static final int TN_METINF_VERSION = 111;

    public static final int TN_METINF_FIELDLEVEL = 112;

    public static final int TN_METINF_MEM = 113;

    public static final int TN_METINF_FREEID = 114;

    public static final int TN_METINF_MAXOBJSIZE = 108;

    /**
     * Ids 201 to 233 belong to the elements registered with group value 2, each used once.
     */
    public static final int TN_DEVINF_DEVINF = 201;

    public static final int TN_DEVINF_VERDTD = 202;

    public static final int TN_DEVINF_MAN = 203;

    public static final int TN_DEVINF_MOD = 204;

    public static final int TN_DEVINF_SWV = 205;

    public static final int TN_DEVINF_DEVID = 206;

    public static final int TN_DEVINF_DEVTYP = 207;

    public static final int TN_DEVINF_LARGEOBJS = 208;

    public static final int TN_DEVINF_NOFM = 209;

    public static final int TN_DEVINF_DATASTORE = 210;

    public static final int TN_DEVINF_SOURCEREF = 211;

    public static final int TN_DEVINF_MAXGUIDSIZE = 212;

    public static final int TN_DEVINF_RXPREF = 213;

    public static final int TN_DEVINF_CTTYPE = 214;

    public static final int TN_DEVINF_TXPREF = 215;

    public static final int TN_DEVINF_SYNCCAP = 216;

    public static final int TN_DEVINF_SYNCTYPE = 217;

    public static final int TN_DEVINF_CTCAP = 218;

    public static final int TN_DEVINF_PROPNAME = 219;

    public static final int TN_DEVINF_PARAMNAME = 220;

    public static final int TN_DEVINF_VERCT  = 221;

    public static final int TN_DEVINF_PROPERTY  = 222;

    public static final int TN_DEVINF_VALENUM = 224;

    public static final int TN_DEVINF_PROPPARAM = 223;

    public static final int TN_DEVINF_MAXSIZE = 225;

    public static final int TN_DEVINF_HWV = 226;

    public static final int TN_DEVINF_TX = 230;

    public static final int TN_DEVINF_RX = 231;

    public static final int TN_DEVINF_MAXOCCUR = 227;

    public static final int TN_DEVINF_FIELDLEVEL = 228;

    public static final int TN_DEVINF_NOTRUNCATE = 229;

    public static final int TN_DEVINF_UTC = 232;

    public static final int TN_DEVINF_HIERARHY = 233;

    /**
     * Status codes share numbers with the element ids above: 101, 201, 211, 212 and 213 occur in
     * both sets. A bare int must therefore not be interpreted without knowing which set it came
     * from.
     */
    public static final int SML_PROTO_ITEMADDED = 201;

    public static final int SML_PROTO_OK = 200;

    public static final int SML_PROTO_CHUNK_ACCEPTED = 213;

    public static final int SML_PROTO_UNAUTHORIZED = 401;

    public static final int SML_PROTO_PAYMENT_REQUIRED = 402;

    public static final int SML_PROTO_FORBIDDEN = 403;

    public static final int SML_PROTO_NOT_FOUND = 404;

    public static final int SML_PROTO_GENERAL_ERROR = 500;

    public static final int SML_PROTO_PERMISSION_DENIED = 425;

    public static final int SML_PROTO_SERVER_BUSY = 101;

    public static final int SML_PROTO_DEVICE_FULL = 420;

    public static final int SML_PROTO_ITEM_EXISTS = 418;

    public static final int SML_PROTO_TARGET_GONE = 410;

    public static final int SML_PROTO_REFRESH_REQUIRED = 508;

    public static final int SML_PROTO_ITEM_NOT_DELETED = 211;

    public static final int SML_PROTO_SIZE_MISMATCH = 424;

    public static final int SML_PROTO_NONEEDAUTH = 212;

    public static final int SML_PROTO_DATABASE_ERROR = 510;
    
    public static final int SML_PROTO_SERVER_SYNC_FAILURE = 514;

    /**
     * The version argument decides which entries exist. Any value of 2 or more makes 88 putToMap
     * calls: 41 in group 0, 14 in group 1 and 33 in group 2. A value of 1, or any lower value,
     * makes 77 calls: 38, 13 and 26. No TN_ id is registered twice, so with version 2 every TN_
     * constant has exactly one entry.
     */
    public SyncMLElements(int version) {
        this.version = version;
        // The group-0 tables and booleanTags are all created before the first putToMap call,
        // including the call for Final, the first entry built with a trailing true.
        booleanTags = new Hashtable();
        mappingDefaultId = new Hashtable();
        mappingDefaultName = new Hashtable();
        mappingDefaultCode = new Hashtable();
        // The arguments are id, a second number, tag name and group value. The second number is
        // unique within each group but repeats across groups: 45 is SyncML here and MaxOccur in
        // group 2.
        putToMap(new ProtocolElement(TN_SYNCML, 45, "SyncML", 0));
        putToMap(new ProtocolElement(TN_SYNCHDR, 44, "SyncHdr", 0));
        putToMap(new ProtocolElement(TN_VERSION, 49, "VerDTD", 0));
        putToMap(new ProtocolElement(TN_PROTO, 50, "VerProto", 0));
        putToMap(new ProtocolElement(TN_SESSIONID, 37, "SessionID", 0));
        putToMap(new ProtocolElement(TN_MSGID, 27, "MsgID", 0));
        putToMap(new ProtocolElement(TN_SYNCBODY, 43, "SyncBody", 0));
        putToMap(new ProtocolElement(TN_TARGET, 46, "Target", 0));
        putToMap(new ProtocolElement(TN_SOURCE, 39, "Source", 0));
        putToMap(new ProtocolElement(TN_LOCURI, 23, "LocURI", 0));
        putToMap(new ProtocolElement(TN_META, 26, "Meta", 0));
        putToMap(new ProtocolElement(TN_STATUS, 41, "Status", 0));
        putToMap(new ProtocolElement(TN_CMDID, 11, "CmdID", 0));
        // The trailing true is passed only for Final, MoreData and NoResp in this group,
        // FieldLevel in group 1, and SupportLargeObjs, SupportNumberOfChanges, UTC, FieldLevel,
        // NoTruncate and SupportHierarchicalSync in group 2.
        putToMap(new ProtocolElement(TN_FINAL, 18, "Final", 0, true));
        putToMap(new ProtocolElement(TN_MSGREF, 28, "MsgRef", 0));
        putToMap(new ProtocolElement(TN_CMDREF, 12, "CmdRef", 0));
        putToMap(new ProtocolElement(TN_CMD, 10, "Cmd", 0));
        putToMap(new ProtocolElement(TN_TARGETREF, 47, "TargetRef", 0));
        putToMap(new ProtocolElement(TN_SOURCEREF, 40, "SourceRef", 0));
        putToMap(new ProtocolElement(TN_DATA, 15, "Data", 0));
        putToMap(new ProtocolElement(TN_CHAL, 9, "Chal", 0));
        putToMap(new ProtocolElement(TN_ALERT, 6, "Alert", 0));
        putToMap(new ProtocolElement(TN_ITEM, 20, "Item", 0));
        putToMap(new ProtocolElement(TN_CRED, 14, "Cred", 0));
        putToMap(new ProtocolElement(TN_LOCNAME, 22, "LocName", 0));
        putToMap(new ProtocolElement(TN_RESPURI, 33, "RespURI", 0));
        putToMap(new ProtocolElement(TN_GET, 19, "Get", 0));
        putToMap(new ProtocolElement(TN_RESULTS, 34, "Results", 0));
        putToMap(new ProtocolElement(TN_PUT, 31, "Put", 0));
        putToMap(new ProtocolElement(TN_SYNC, 42, "Sync", 0));
        putToMap(new ProtocolElement(TN_ADD, 5, "Add", 0));
        putToMap(new ProtocolElement(TN_NUMBEROFCHANGES, 51, "NumberOfChanges", 0));
        putToMap(new ProtocolElement(TN_MAP, 24, "Map", 0));
        putToMap(new ProtocolElement(TN_MAPITEM, 25, "MapItem", 0));
        putToMap(new ProtocolElement(TN_REPLACE, 32, "Replace", 0));
        putToMap(new ProtocolElement(TN_DELETE, 16, "Delete", 0));
        putToMap(new ProtocolElement(TN_MOREDATA, 52, "MoreData", 0, true));
        putToMap(new ProtocolElement(TN_NORESP, 29, "NoResp", 0, true));
        // These three are registered only when version is 2 or more. A version-1 table therefore
        // has no entry for TN_MOVE, TN_SOURCEPARENT or TN_TARGETPARENT, even though the constants
        // exist.
        if (version >= 2) {
            putToMap(new ProtocolElement(TN_MOVE, 59, "Move", 0));
            putToMap(new ProtocolElement(TN_SOURCEPARENT, 57, "SourceParent", 0));
            putToMap(new ProtocolElement(TN_TARGETPARENT, 58, "TargetParent", 0));
        }

        mappingMetinfId = new Hashtable();
        mappingMetinfName = new Hashtable();
        mappingMetinfCode = new Hashtable();
        // Entries from here on carry group value 1 and reuse second numbers already taken in group
        // 0, for example 19, which is Get there and Type here.
        putToMap(new ProtocolElement(TN_METINF_FORMAT, 7, "Format",
                1));
        putToMap(new ProtocolElement(TN_METINF_TYPE, 19, "Type",
                1));
        putToMap(new ProtocolElement(TN_METINF_MAXMSGSIZE, 12, "MaxMsgSize",
                1));
        putToMap(new ProtocolElement(TN_METINF_ANCHOR, 5, "Anchor",
                1));
        putToMap(new ProtocolElement(TN_METINF_LAST, 10, "Last",
                1));
        putToMap(new ProtocolElement(TN_METINF_NEXT, 15, "Next",
                1));
        putToMap(new ProtocolElement(TN_METINF_NEXTNONCE, 16, "NextNonce",
                1));
        putToMap(new ProtocolElement(TN_METINF_SIZE, 18, "Size",
                1));
        putToMap(new ProtocolElement(TN_METINF_EMI, 6, "EMI",
                1));
        putToMap(new ProtocolElement(TN_METINF_VERSION, 20, "Version",
                1));
        putToMap(new ProtocolElement(TN_METINF_MEM, 13, "Mem",
                1));
        putToMap(new ProtocolElement(TN_METINF_FREEID, 8, "FreeID",
                1));
        putToMap(new ProtocolElement(TN_METINF_MAXOBJSIZE, 21, "MaxObjSize",
                1));
        // FieldLevel in this group exists only for version 2 or more, so a version-1 table has 13
        // group-1 entries and leaves id 112 unregistered.
        if (version >= 2) {
            putToMap(new ProtocolElement(TN_METINF_FIELDLEVEL, 22,
                    "FieldLevel", 1, true));
        }

        mappingDevinfId = new Hashtable();
        mappingDevinfName = new Hashtable();
        mappingDevinfCode = new Hashtable();
        putToMap(new ProtocolElement(TN_DEVINF_DEVINF, 10, "DevInf",
                2));
        // Group 2 reuses the tag names VerDTD and SourceRef from group 0 and FieldLevel from group
        // 1. A tag name alone therefore does not single out an entry; only its id and group value
        // do.
        putToMap(new ProtocolElement(TN_DEVINF_VERDTD, 37, "VerDTD",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_MAN, 17, "Man",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_MOD, 21, "Mod",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_SWV, 30, "SwV",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_DEVID, 9, "DevID",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_DEVTYP, 11, "DevTyp",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_LARGEOBJS, 42,
                "SupportLargeObjs", 2, true));
        putToMap(new ProtocolElement(TN_DEVINF_NOFM, 41,
                "SupportNumberOfChanges", 2, true));
        putToMap(new ProtocolElement(TN_DEVINF_DATASTORE, 7, "DataStore",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_SOURCEREF, 29, "SourceRef",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_MAXGUIDSIZE, 18, "MaxGUIDSize",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_RXPREF, 26, "Rx-Pref",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_RX, 25, "Rx",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_CTTYPE, 6, "CTType",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_TXPREF, 34, "Tx-Pref",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_TX, 33, "Tx",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_SYNCCAP, 31, "SyncCap",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_SYNCTYPE, 32, "SyncType",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_CTCAP, 5, "CTCap",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_PROPNAME, 24, "PropName",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_PARAMNAME, 23, "ParamName",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_VERCT, 36, "VerCT",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_VALENUM, 35, "ValEnum",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_HWV, 16, "HwV",
                2));
        putToMap(new ProtocolElement(TN_DEVINF_UTC, 40, "UTC",
                2, true));
        // Seven group-2 entries exist only for version 2 or more, so version 1 yields 26 group-2
        // entries and leaves ids 222, 223, 225, 227, 228, 229 and 233 unregistered.
        if (version >= 2) {
            putToMap(new ProtocolElement(TN_DEVINF_PROPERTY, 43, "Property",
                            2));
            putToMap(new ProtocolElement(TN_DEVINF_PROPPARAM, 44, "PropParam",
                    2));
            putToMap(new ProtocolElement(TN_DEVINF_MAXSIZE, 28, "MaxSize",
                    2));
            putToMap(new ProtocolElement(TN_DEVINF_MAXOCCUR, 45, "MaxOccur",
                    2));
            putToMap(new ProtocolElement(TN_DEVINF_FIELDLEVEL, 51,
                    "FieldLevel", 2, true));
            putToMap(new ProtocolElement(TN_DEVINF_NOTRUNCATE, 46,
                    "NoTruncate", 2, true));
            putToMap(new ProtocolElement(TN_DEVINF_HIERARHY, 52,
                    "SupportHierarchicalSync", 2, true));
        }
    }
}
