/*
 * Decodes one SyncML message from a pull parser into a SyncMLDocument that holds a header and a
 * body of commands. Every tag is matched by comparing the parser's current name with
 * elements.name(n). The methods form a recursive descent: each one is entered with the parser on
 * its element's START_TAG and leaves it on that element's END_TAG. Each loop calls next() after a
 * child to reach the next sibling, and ends at the first event that is not a START_TAG. The single
 * parser cursor is the state that every method shares, so the calls must follow the nesting of the
 * input exactly.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLChal;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlPullParserV2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance owns the parser's position while it decodes, so one decoder handles one stream at a
 * time and its methods cannot be called out of document order.
 */
public class SyncMLDecoder {

	/**
	 * Protected so that subclasses can drive the same cursor from their own process methods.
	 */
	protected final XmlPullParser xpp;
	/**
	 * Supplies every tag name that the decoder compares against, so the decoder recognises
	 * whatever names this map returns.
	 */
	private final ElementsMap elements;

	/**
	 * Replaced with a fresh document on each decode call.
	 */
	private SyncMLDocument doc;

	public SyncMLDecoder(XmlPullParser xpp, ElementsMap elements) {
		this.xpp = xpp;
		this.elements = elements;
	}

	/**
	 * Expects the parser to sit before the root START_TAG. The input must then run root, SyncHdr,
	 * SyncBody and end of document, or require throws an XmlPullParserException. Plain next() is
	 * used rather than nextTag(), so whitespace text between these tags surfaces as TEXT and fails
	 * the require checks.
	 */
	public SyncMLDocument decode() throws ProtocolCodecException, XmlPullParserException, IOException {
		doc = new SyncMLDocument();
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, elements.name(1));
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, elements.name(2));

		// process SyncHdr
		doc.setHeader(processSyncHeader());

		// process SyncBody
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, elements.name(7));
		doc.setBody(processSyncBody());
		// end SyncBody
		xpp.next();
		// end SyncML
		xpp.next();
		// Anything after the root's END_TAG, other than the end of the document, is rejected here.
		xpp.require(XmlPullParser.END_DOCUMENT, null, null);
		return doc;
	}

	/**
	 * Returns with the parser on the SyncBody END_TAG, which decode then steps past.
	 */
	protected SyncMLBody processSyncBody() throws XmlPullParserException, IOException, ProtocolCodecException {
		SyncMLBody body = new SyncMLBody();
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(12))) {
				SyncMLStatus status = processStatus();
				// The header's command id is set to 0, so a status with CmdRef 0 answers the
				// header and goes into the body's single status slot. If several such statuses
				// arrive, the last one wins. Every other status, for example one with CmdRef 3,
				// joins the ordered element list.
				if (status.getCmdRef() == 0)
					body.setStatus(status);
				else
					body.addElement(status);
			} else if (xpp.getName().equals(elements.name(27))) {
				SyncMLGet get = processGet();
				body.addElement(get);
			} else if (xpp.getName().equals(elements.name(22))) {
				SyncMLAlert alert = processAlert();
				body.addElement(alert);
			} else if (xpp.getName().equals(elements.name(29))) {
				SyncMLSync sync = processSync();
				body.addElement(sync);
			} else if (xpp.getName().equals(elements.name(14))) {
				body.setFinalMsg(true);
				// nextTag moves from the empty element's START_TAG to its END_TAG, so that the
				// loop's next() lands on the following sibling. Text inside the element would make
				// nextTag throw.
				xpp.nextTag(); // skip final element
			} else {
				throw new ProtocolCodecException("unknown SyncBody element: " + xpp.getName());
			}
			xpp.next();
		}
		return body;
	}

	protected SyncMLSync processSync() throws XmlPullParserException, IOException, ProtocolCodecException {
		SyncMLSync sync = new SyncMLSync();
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(13))) {
				sync.setId(processInt());
			} else if (xpp.getName().equals(elements.name(8))) {
				sync.setTarget(processLocURI());
			} else if (xpp.getName().equals(elements.name(9))) {
				sync.setSource(processLocURI());
			} else if (xpp.getName().equals(elements.name(33))) {
				sync.setNumberOfChanges(processInt());
			} else if (xpp.getName().equals(elements.name(30))) {
				// Each modification element gets its own new command object, which
				// processItemModificationList appends to the sync.
				processItemModificationList(sync, new SyncMLAdd());
			} else if (xpp.getName().equals(elements.name(34))) {
				processItemModificationList(sync, new SyncMLReplace());
			} else if (xpp.getName().equals(elements.name(35))) {
				processItemModificationList(sync, new SyncMLDelete());
			} else if (xpp.getName().equals(elements.name(36))) {
				processItemModificationList(sync, new SyncMLMove());
			} else if (xpp.getName().equals(elements.name(40))) {
				sync.setNoResponse(true);
				xpp.nextTag(); // skip NORESP element
			} else if (xpp.getName().equals(elements.name(11))) {
				processMetaElement(sync);
			} else {
				throw new ProtocolCodecException("unknown Sync element: " + xpp.getName());
			}
			xpp.next();
		}
		return sync;
	}

	/**
	 * Handles only the Mem and EMI children; any other child throws.
	 */
	private void processMetaElement(SyncMLSync sync) throws ProtocolCodecException, XmlPullParserException, IOException {
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(113))) {
				processMetaElementMem(sync);
			} else if (xpp.getName().equals(elements.name(110))) {
				processMetaElementEMI(sync);
			} else {
				throw new ProtocolCodecException("Unexpected Meta element in Sync container: " + xpp.getName());
			}
			xpp.next();
		}
	}

	/**
	 * Keys are compared case-sensitively after trimming. Any key outside these four is parsed but
	 * discarded.
	 */
	private final static String EMI_KEY_ADDS = "Adds";
	private final static String EMI_KEY_DELETES = "Deletes";
	private final static String EMI_KEY_REPLACES = "Replaces";
	private final static String EMI_KEY_MOVES = "Moves";

	/**
	 * Splits the text on ',' into pairs and each pair on '='. For "Adds=3, Deletes=1" the second
	 * pair yields the key " Deletes", trimmed to "Deletes", and the value 1. The value is not
	 * trimmed, so "Adds= 3" makes Integer.parseInt throw NumberFormatException. This also happens
	 * for an unknown key, because the value is parsed before the key is checked.
	 */
	private void processMetaElementEMI(SyncMLSync sync) throws ProtocolCodecException, XmlPullParserException, IOException {
		StringTokenizerStrict st = new StringTokenizerStrict(processText(), ',', '\\');
		while (st.hasMoreTokens()) {
			StringTokenizerStrict stPair = new StringTokenizerStrict(st.nextToken(), '=', '\\');
			if (!stPair.hasMoreTokens())
				throw new ProtocolCodecException("Unexpected EMI element key");
			String key = stPair.nextToken();
			if (!stPair.hasMoreTokens())
				throw new ProtocolCodecException("Unexpected EMI element value");
			int value = Integer.parseInt(stPair.nextToken());
			key = key.trim();
			if (key.equals(EMI_KEY_ADDS)) {
				sync.getItemStats().setAdds(value);
			} else if (key.equals(EMI_KEY_DELETES)) {
				sync.getItemStats().setDeletes(value);
			} else if (key.equals(EMI_KEY_MOVES)) {
				sync.getItemStats().setMoves(value);
			} else if (key.equals(EMI_KEY_REPLACES)) {
				sync.getItemStats().setReplaces(value);
			}
		}
	}

	/**
	 * Only the element that sets available slots may appear inside Mem; anything else throws.
	 */
	private void processMetaElementMem(SyncMLSync sync) throws ProtocolCodecException, XmlPullParserException, IOException {
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(114))) {
				sync.setAvailableSlots(processInt());
			} else {
				throw new ProtocolCodecException("Unexpected element in Mem container: " + xpp.getName());
			}
			xpp.next();
		}
	}

	/**
	 * Type, size, field-level and no-response settings are read as they occur and applied only to
	 * items that come after them. A Meta placed after an Item therefore leaves that item
	 * untouched. The command is added to the sync only after all of its children have parsed, so
	 * an exception leaves the sync unchanged.
	 */
	protected void processItemModificationList(SyncMLSync sync, SyncMLModificationCommand command) throws ProtocolCodecException,
			XmlPullParserException, IOException {
		xpp.next();
		String type = null;
		int size = 0;
		boolean fieldLevel = false;
		boolean noResponse = false;
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(13))) {
				command.setId(processInt());
			} else if (xpp.getName().equals(elements.name(40))) {
				noResponse = true;
				xpp.nextTag(); // skip NORESP element
			} else if (xpp.getName().equals(elements.name(11))) {
				xpp.next();
				while (xpp.getEventType() == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(elements.name(102))) {
						type = processText();
					} else if (xpp.getName().equals(elements.name(109))) {
						size = processInt();
					} else if (xpp.getName().equals(elements.name(112))) {
						fieldLevel = true;
						xpp.nextTag();
					} else {
						throw new ProtocolCodecException("unknown " + command.name() + "/Meta element: " + xpp.getName());
					}
					xpp.next();
				}
			} else if (xpp.getName().equals(elements.name(23))) {
				// The command's settings are applied after the item's own Meta has been read. A
				// command-level type or positive size therefore overrides the item's values. For
				// example, an item Meta size of 50 under a command Meta size of 80 ends up as 80.
				SyncMLItem item = processItemModification();
				item.setId(command.getId());
				if (type != null)
					item.setType(type);
				// A size of 0 counts as "not given", so the item keeps whatever size its own Meta
				// set.
				if (size > 0)
					item.setSize(size);
				item.setFieldLevel(fieldLevel);
				item.setNoResponse(noResponse);
				item.setName(command.name());
				command.addElement(item);
			} else {
				throw new ProtocolCodecException("unknown " + command.name() + " element: " + xpp.getName());
			}
			xpp.next();
		}
		sync.addElement(command);
	}

	/**
	 * Returns with the parser on the Item END_TAG. A later Target, Source or Meta value overwrites
	 * an earlier one.
	 */
	protected SyncMLItem processItemModification() throws ProtocolCodecException, XmlPullParserException, IOException {
		SyncMLItem item = new SyncMLItem();
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(8))) {
				item.setTarget(processLocURI());
			} else if (xpp.getName().equals(elements.name(9))) {
				item.setSource(processLocURI());
			} else if (xpp.getName().equals(elements.name(38))) {
				item.setParentSource(processLocURI());
			} else if (xpp.getName().equals(elements.name(39))) {
				item.setParentTarget(processLocURI());
			} else if (xpp.getName().equals(elements.name(37))) {
				item.setMoreData(true);
				xpp.nextTag(); // skip MoreData element
			} else if (xpp.getName().equals(elements.name(20))) {
				// Binary data may arrive as raw bytes when the parser supports them; see
				// processBinary.
				item.setBinaryData(processBinary());
			} else if (xpp.getName().equals(elements.name(11))) {
				xpp.next();
				while (xpp.getEventType() == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(elements.name(109))) {
						item.setSize(processInt());
					} else if (xpp.getName().equals(elements.name(102))) {
						item.setType(processText());
					} else {
						throw new ProtocolCodecException("unknown " + item.name() + "/Meta element: " + xpp.getName());
					}
					xpp.next();
				}
			} else {
				throw new ProtocolCodecException("unknown " + item.name() + " element: " + xpp.getName());
			}
			xpp.next();
		}
		return item;
	}

	/**
	 * Only one target, source and anchor pair is kept. If the Alert has several Items, the values
	 * from the last one replace earlier ones.
	 */
	protected SyncMLAlert processAlert() throws XmlPullParserException, IOException, ProtocolCodecException {
		SyncMLAlert alert = new SyncMLAlert();
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(13))) {
				alert.setId(processInt());
			} else if (xpp.getName().equals(elements.name(20))) {
				alert.setData(processText());
			} else if (xpp.getName().equals(elements.name(40))) {
				alert.setNoResponse(true);
				xpp.nextTag(); // skip NORESP element
			} else if (xpp.getName().equals(elements.name(23))) {
				xpp.next();
				while (xpp.getEventType() == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(elements.name(8))) {
						alert.setTarget(processLocURI());
					} else if (xpp.getName().equals(elements.name(9))) {
						alert.setSource(processLocURI());
					} else if (xpp.getName().equals(elements.name(11))) {
						xpp.next();
						while (xpp.getEventType() == XmlPullParser.START_TAG) {
							if (xpp.getName().equals(elements.name(104))) {
								xpp.next();
								while (xpp.getEventType() == XmlPullParser.START_TAG) {
									if (xpp.getName().equals(elements.name(106))) {
										alert.setNextAnchor(processText());
									} else if (xpp.getName().equals(elements.name(105))) {
										alert.setLastAnchor(processText());
									} else {
										throw new ProtocolCodecException("unknown " + "Alert/Item/Meta/Anchor element: "
												+ xpp.getName());
									}
									xpp.next();
								}
							} else if (xpp.getName().equals(elements.name(108))) {
								// The value is read and dropped so that the cursor stays on that
								// element's END_TAG, as the loop expects.
								processText(); // accepted but ignored
							} else {
								throw new ProtocolCodecException("unknown " + "Alert/Item/Meta element: " + xpp.getName());
							}
							xpp.next();
						}
					} else {
						throw new ProtocolCodecException("unknown " + "Alert/Item element: " + xpp.getName());
					}
					xpp.next();
				}
			} else {
				throw new ProtocolCodecException("unknown Alert element: " + xpp.getName());
			}
			xpp.next();
		}
		return alert;
	}

	/**
	 * Item here must hold exactly one Target and nothing else. The require calls throw on any
	 * other layout, so the name check below always passes when it is reached.
	 */
	protected SyncMLGet processGet() throws XmlPullParserException, IOException, ProtocolCodecException {
		SyncMLGet get = new SyncMLGet();
		xpp.next(); // get first sub-element if any
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(13))) {
				get.setId(processInt());
			} else if (xpp.getName().equals(elements.name(23))) {
				xpp.next();
				xpp.require(XmlPullParser.START_TAG, null, elements.name(8));
				if (xpp.getName().equals(elements.name(8))) {
					get.setTarget(processLocURI());
				}
				xpp.next();
				// Reaching the Item END_TAG directly after the Target is what rejects a Source or
				// a second child.
				xpp.require(XmlPullParser.END_TAG, null, elements.name(23));
			} else if (xpp.getName().equals(elements.name(40))) {
				get.setNoResponse(true);
				xpp.nextTag(); // skip NORESP element
			} else if (xpp.getName().equals(elements.name(11))) {
				// Meta content under Get is discarded without being parsed.
				ignoreElement();
			} else {
				throw new ProtocolCodecException("unknown Get element: " + xpp.getName());
			}
			xpp.next();
		}
		return get;
	}

	/**
	 * Item children of a Status are skipped whole, so their content never reaches the
	 * SyncMLStatus.
	 */
	protected SyncMLStatus processStatus() throws ProtocolCodecException, XmlPullParserException, IOException {
		SyncMLStatus status = new SyncMLStatus();
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(13))) {
				status.setId(processInt());
			} else if (xpp.getName().equals(elements.name(15))) {
				status.setMsgRef(processInt());
			} else if (xpp.getName().equals(elements.name(16))) {
				status.setCmdRef(processInt());
			} else if (xpp.getName().equals(elements.name(17))) {
				status.setCmd(processText());
			} else if (xpp.getName().equals(elements.name(19))) {
				status.setTargetRef(processText());
			} else if (xpp.getName().equals(elements.name(18))) {
				status.setSourceRef(processText());
			} else if (xpp.getName().equals(elements.name(21))) {
				status.setChal(processChal());
			} else if (xpp.getName().equals(elements.name(20))) {
				status.setData(processText());
			} else if (xpp.getName().equals(elements.name(23))) {
				ignoreElement();
			} else {
				throw new ProtocolCodecException("unknown Status element: " + xpp.getName());
			}

			xpp.next();
		}
		return status;
	}

	/**
	 * Chal must contain a Meta as its first child; the loop reads that Meta's children. The final
	 * next() steps from the Meta END_TAG to the Chal END_TAG, so a second child after the Meta is
	 * not expected.
	 */
	protected SyncMLChal processChal() throws XmlPullParserException, IOException, ProtocolCodecException {
		SyncMLChal chal = new SyncMLChal();
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, elements.name(11));
		xpp.next();
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(101))) {
				chal.setFormat(processText());
			} else if (xpp.getName().equals(elements.name(102))) {
				chal.setType(processText());
			} else if (xpp.getName().equals(elements.name(107))) {
				chal.setNextNonce(processText());
			} else {
				throw new ProtocolCodecException("unknown Chal element: " + xpp.getName());
			}
			xpp.next();
		}
		xpp.next(); // get END_TAG of Chal
		return chal;
	}

	protected SyncMLHeader processSyncHeader() throws ProtocolCodecException, XmlPullParserException, IOException {
		SyncMLHeader header = new SyncMLHeader();
		xpp.next();
		// Id 0 is what processSyncBody matches against CmdRef when it files the header's status.
		header.setId(0); // default Cmd ID
		while (xpp.getEventType() == XmlPullParser.START_TAG) {
			if (xpp.getName().equals(elements.name(3))) {
				header.setVersion(processText());
			} else if (xpp.getName().equals(elements.name(4))) {
				header.setProtoVersion(processText());
			} else if (xpp.getName().equals(elements.name(5))) {
				header.setSessionId(processText());
			} else if (xpp.getName().equals(elements.name(6))) {
				header.setMessageId(processInt());
			} else if (xpp.getName().equals(elements.name(8))) {
				header.setTarget(processLocURI());
			} else if (xpp.getName().equals(elements.name(9))) {
				// Source yields a pair: the URI first, then the optional name, which is null when
				// absent.
				String[] source = processLocURIwithLocName();
				header.setSource(source[0]);
				header.setLocName(source[1]);
			} else if (xpp.getName().equals(elements.name(26))) {
				header.setRespURI(processText());
			} else if (xpp.getName().equals(elements.name(40))) {
				header.setNoResponse(true);
				xpp.nextTag(); // skip NORESP element
			} else if (xpp.getName().equals(elements.name(11))) {
				xpp.next();
				while (xpp.getEventType() == XmlPullParser.START_TAG) {
					if (xpp.getName().equals(elements.name(103))) {
						header.setMaxMsgSize(processInt());
					} else if (xpp.getName().equals(elements.name(110))) {
						header.setEmi(processText());
					} else {
						// other Meta elements are skipped
						skipElement();
					}
					xpp.next();
				}
			} else {
				throw new ProtocolCodecException("unknown SyncHdr element: " + xpp.getName());
			}
			xpp.next();
		}
		return header;
	}

	/**
	 * Records the depth at the START_TAG, advances at least one event, and stops at the first
	 * event whose depth equals that starting depth again, or at END_DOCUMENT.
	 */
	protected void ignoreElement() throws XmlPullParserException, IOException {
		int depth = xpp.getDepth();
		xpp.next();
		while (xpp.getEventType() != XmlPullParser.END_DOCUMENT && depth != xpp.getDepth())
			xpp.next();
	}

	/**
	 * Called on a START_TAG and returns on its matching END_TAG, passing over any text and children.
	 */
	private void skipElement() throws XmlPullParserException, IOException {
		// An END_TAG reports the same depth as its START_TAG, and text directly inside the element
		// does too. The END_TAG test is therefore what stops the scan at the closing tag rather
		// than at that inner text.
		int depth = xpp.getDepth();
		int event = xpp.next();
		while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && xpp.getDepth() == depth))
			event = xpp.next();
	}

	/**
	 * Requires the LocURI element as the first child. An optional second child named by name(25)
	 * is skipped whole, and nextTag then moves from its END_TAG to the container's END_TAG.
	 * Without that child, the parser is already on the container END_TAG.
	 */
	protected String processLocURI() throws XmlPullParserException, IOException {
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, elements.name(10));
		String locURI = processText();
		xpp.next();
		if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals(elements.name(25))) {
			skipElement();
			xpp.nextTag();
		}
		return locURI;
	}

	/**
	 * Like processLocURI, except that the optional second child is read as text and returned as
	 * element 1 rather than skipped.
	 */
	protected String[] processLocURIwithLocName() throws XmlPullParserException, IOException {
		xpp.next();
		xpp.require(XmlPullParser.START_TAG, null, elements.name(10));
		String locURI = processText();
		String locName = null;
		xpp.next();
		if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals(elements.name(25))) {
			locName = processText();
			xpp.next();
		}
		return new String[] { locURI, locName };
	}

	/**
	 * Called on a START_TAG; returns the element's single text event and leaves the parser on the
	 * END_TAG. An empty element yields END_TAG straight away, so require throws rather than
	 * returning an empty string.
	 */
	protected String processText() throws XmlPullParserException, IOException {
		xpp.next();
		xpp.require(XmlPullParser.TEXT, null, null);
		String text = xpp.getText();
		xpp.next();
		return text;
	}

	/**
	 * Without an XmlPullParserV2, the bytes come from the text in the platform default charset.
	 * With one, they come straight from the current TEXT event, and the cursor ends on the END_TAG
	 * either way.
	 */
	protected byte[] processBinary() throws XmlPullParserException, IOException {
		byte[] bytes;
		if (!(xpp instanceof XmlPullParserV2))
			bytes = processText().getBytes();
		else {
			xpp.next();
			xpp.require(XmlPullParser.TEXT, null, null);
			bytes = ((XmlPullParserV2) xpp).getBinary();
			xpp.next();
		}
		return bytes;
	}

	/**
	 * Non-numeric or blank text raises an unchecked NumberFormatException, which is not wrapped in
	 * ProtocolCodecException.
	 */
	protected int processInt() throws XmlPullParserException, IOException {
		return Integer.parseInt(processText());
	}
}
