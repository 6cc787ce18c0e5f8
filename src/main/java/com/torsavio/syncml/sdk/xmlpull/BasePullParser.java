/*
 * Implements a small XmlPullParser over a Reader that ignores namespaces, reporting
 * START_DOCUMENT, START_TAG, TEXT, END_TAG and END_DOCUMENT events. next() is a state machine
 * keyed on the current token: it dispatches to readTag, skipComment, readCDATA or a text loop. It
 * leaves the tag name or text in the shared content buffer and the attributes of the latest tag in
 * the attributes vector, where the getters read them until the following next() call. Characters
 * come through a 64-char window managed by fillBuffer, read and peek. setInput must be called
 * before next(). Namespace queries, positions, nextToken and properties are not supported.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BasePullParser implements XmlPullParser {

    /**
     * Name/value pair for one attribute of a start tag; the value has already had its entities
     * replaced.
     */
    private static final class TagAttribute {
        private String attrName;
        private String attrValue;
        public TagAttribute(String name, String value) {
            attrName = name;
            attrValue = value;
        }
        public String getName() {
            return attrName;
        }
        public String getValue() {
            return attrValue;
        }
    }

    /**
     * True when the current start tag ended with '/>', so the next call to next() reports END_TAG
     * without reading input.
     */
    private boolean degenerate;
    /**
     * bufferPos indexes the next unread char in buffer, and remaining counts the unread chars from
     * there, or is -1 once the reader is exhausted. token is the current event type, and depth is
     * the element nesting level.
     */
    private int bufferPos, remaining, token, depth;
    /**
     * Attributes of the most recently read tag, or null when it had none quoted.
     */
    private Vector attributes;
    private String encoding;
    private boolean eof;
    /**
     * Holds the tag name for START_TAG and END_TAG events and the text for TEXT events, so getName
     * and getText read the same buffer.
     */
    private StringBuffer content = new StringBuffer();
    private char[] buffer = new char[64];
    private Reader reader;
    private boolean relaxedXml;

    /**
     * Only the relaxed feature is recognised, and other names are ignored. In relaxed mode
     * carriage returns are kept in text, and whitespace-only text after a start tag is skipped.
     */
    public void setFeature(String name, boolean state) {
        if (name.equals("torsavio.xml.feature.process.relaxed")) {
            this.relaxedXml = state;
        }
    }

    public boolean getFeature(String name) {
        return name.equals("torsavio.xml.feature.process.relaxed") ? relaxedXml : false;
    }

    /**
     * No property is recognised, so every call throws.
     */
    public void setProperty(String name, Object value) throws XmlPullParserException {
        throw new XmlPullParserException("unsupported property: " + name);
    }

    public Object getProperty(String name) {
        return null;
    }

    /**
     * Resets the read window and state to START_DOCUMENT (0) so the parser can be reused.
     * Attributes, content and encoding keep their old values.
     */
    public void setInput(Reader in) {
        this.reader = in;
        remaining = 0;
        eof = false;
        bufferPos = 0;
        depth = 0;
        token = 0;
    }

    /**
     * A null encoding falls back to InputStreamReader's default charset; an unknown one is
     * reported as XmlPullParserException.
     */
    public void setInput(InputStream inputStream, String inputEncoding)
            throws XmlPullParserException {
        if (inputStream == null) {
            throw new IllegalArgumentException("input stream is null");
        }
        this.encoding = inputEncoding;
        try {
            Reader inReader =
                    inputEncoding == null ? new InputStreamReader(inputStream)
                            : new InputStreamReader(inputStream, encoding);
            setInput(inReader);
        } catch (UnsupportedEncodingException e) {
            throw new XmlPullParserException("unsupported encoding: " + e.getMessage());
        }
    }

    public String getInputEncoding() {
        return encoding;
    }

    public void defineEntityReplacementText(String entityName, String replacementText) {
    }

    /**
     * Namespace processing is absent: counts are 0 and every lookup returns null.
     */
    public int getNamespaceCount(int d) {
        return 0;
    }

    public String getNamespacePrefix(int pos) {
        return null;
    }

    public String getNamespaceUri(int pos) {
        return null;
    }

    public String getNamespace(String prefix) {
        return null;
    }

    public int getDepth() {
        return depth;
    }

    public String getPositionDescription() {
        return "";
    }

    /**
     * Positions are not tracked, so -1 means unknown.
     */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    /**
     * Only valid on a TEXT event; empty text counts as whitespace.
     */
    public boolean isWhitespace() throws XmlPullParserException {
        if (token != XmlPullParser.TEXT) {
            throw new XmlPullParserException("unexpected current token: " + XmlPullParser.TYPES[token]);
        }
        if (content.length() == 0) {
            return true;
        }
        for (int i = 0; i < content.length(); i++) {
            if (!isWhitespaceCharacter(content.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getText() {
        return token == XmlPullParser.TEXT ? content.toString() : null;
    }

    /**
     * On a TEXT event it returns a new array and sets start 0 and the full length in the holder;
     * otherwise it returns null and leaves the holder as it is.
     */
    public char[] getTextCharacters(int[] holderForStartAndLength) {
        char[] chars = null;
        if (token == XmlPullParser.TEXT) {
            holderForStartAndLength[0] = 0;
            holderForStartAndLength[1] = content.length();
            chars = content.toString().toCharArray();
        }
        return chars;
    }

    public String getNamespace() {
        return token == XmlPullParser.START_TAG || token == XmlPullParser.END_TAG ? "" : null;
    }

    /**
     * The name is the tag text up to its first whitespace, cut by readTag, with no prefix
     * handling.
     */
    public String getName() {
        return token == XmlPullParser.START_TAG || token == XmlPullParser.END_TAG ? content
                .toString() : null;
    }

    public String getPrefix() {
        return null;
    }

    public boolean isEmptyElementTag() throws XmlPullParserException {
        if (token != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("current element is not START_TAG");
        }
        return degenerate;
    }

    /**
     * Returns -1 outside a start tag, following the XmlPullParser convention.
     */
    public int getAttributeCount() {
        return token != XmlPullParser.START_TAG ? -1 : attributes == null ? 0 : attributes.size();
    }

    public String getAttributeNamespace(int index) {
        return "";
    }

    public String getAttributeName(int index) {
        if (token != XmlPullParser.START_TAG || attributes == null || index > attributes.size()) {
            throw new IndexOutOfBoundsException();
        }
        return ((TagAttribute) attributes.elementAt(index)).getName();
    }

    public String getAttributePrefix(int index) {
        return null;
    }

    public String getAttributeType(int index) {
        return "CDATA";
    }

    public boolean isAttributeDefault(int index) {
        return false;
    }

    public String getAttributeValue(int index) {
        if (token != XmlPullParser.START_TAG || attributes == null || index > attributes.size()) {
            throw new IndexOutOfBoundsException();
        }
        return ((TagAttribute) attributes.elementAt(index)).getValue();
    }

    /**
     * Returns the value of the first attribute with that name, or null. The current token is not
     * checked, so it reads whatever attributes the last tag left.
     */
    public String getAttributeValue(String namespace, String name) {
        String value = null;
        if (attributes != null) {
            for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
                TagAttribute attr = (TagAttribute) e.nextElement();
                if (attr.getName().equals(name)) { // namespace is ignored
                    value = attr.getValue();
                    break;
                }
            }
        }
        return value;
    }

    public int getEventType() {
        return token;
    }

    /**
     * Each branch starts from the previous event. An END_TAG first lowers the depth raised by its
     * START_TAG, so getDepth on an END_TAG still reports that element's level.
     */
    public int next() throws XmlPullParserException, IOException {
        if (reader == null) {
            throw new XmlPullParserException("no input is set");
        }
        if (token == XmlPullParser.END_DOCUMENT) {
            return token;
        }
        if (token == XmlPullParser.END_TAG) {
            depth--;
        }
        // After text the input sits on '<', so the next event is a tag or the end of the document.
        if (token == XmlPullParser.TEXT) {
            readTag();
        } else if (token == XmlPullParser.START_TAG) {
            // A self-closing tag yields a synthetic END_TAG. Depth is lowered on the call after
            // it, just as for a real end tag.
            if (degenerate) {
                token = XmlPullParser.END_TAG;
                return token;
            }
            token = XmlPullParser.TEXT;
            content.setLength(0);
            // A comment right after the start tag is dropped. The checks below then look at what
            // follows it.
            if (peek() == '<' && peek(1) == '!' && peek(2) == '-') {
                skipComment();
            }
            // Any other text starting with "<!" is treated as CDATA.
            if (peek() == '<' && peek(1) == '!') {
                readCDATA();
            }
            else {
                // Text runs up to the next '<'. Reaching end of input here is an error because an
                // element is still open. Outside relaxed mode carriage returns are dropped, so
                // CRLF becomes LF.
                while (peek() != '<') {
                    int ch = read();
                    if (ch == -1) {
                        throw new XmlPullParserException("unexpected EOF");
                    }
                    if (!relaxedXml && ch == '\r') {
                        continue;
                    }
                    content.append((char) ch);
                }
                // Entities are decoded after the raw text is collected; for example, a &lt; b
                // becomes a < b.
                String text = replaceEntities(content);
                content.setLength(0);
                content.append(text);
            }
            // This binds as (relaxedXml && isWhitespace()) || empty. Empty text is never reported,
            // and in relaxed mode neither is whitespace-only text, so the call moves straight on
            // to the next tag. Outside relaxed mode, indentation before a child tag comes back as
            // a TEXT event.
            if (relaxedXml && isWhitespace() || content.length() == 0) {
                readTag();
            }
        } else if (token == XmlPullParser.START_DOCUMENT) {
            // An XML declaration at the very start is skipped up to its first '>'.
            if (peek() == '<' && peek(1) == '?') {
                int ch = read();
                while (ch != '>' && ch != -1) {
                    ch = read();
                }
                if (ch == -1) {
                    throw new XmlPullParserException("unexpected EOF");
                }
            }

            // The first event after START_DOCUMENT is the root tag, or END_DOCUMENT for input
            // holding only whitespace.
            readTag();
        } else if (token == XmlPullParser.END_TAG) {
            // Text after an end tag is reported as TEXT unless it is whitespace only.
            token = XmlPullParser.TEXT;
            content.setLength(0);
            // Unlike text inside an element, this text may stop at end of input; readTag then
            // reports END_DOCUMENT, now or on the following call.
            while (peek() != '<' && peek() != -1) {
                content.append((char) read());
            }
            if (isWhitespace()) {
                readTag();
            }
        }
        return token;
    }

    /**
     * Reads chars into content until they spell the opening marker, then collects the body until a
     * '>' that follows two ']' chars, and drops the trailing ']]'. For example, <![CDATA[a<b]]>
     * yields a<b with no entity replacement. A '<!' construct that never spells the marker runs to
     * end of input and throws.
     */
    private void readCDATA() throws IOException, XmlPullParserException {
        int ch = read();
        while (ch != -1 && !content.toString().equals("<![CDATA[")) {
            content.append((char) ch);
            ch = read();
        }
        if (ch == -1) {
            throw new XmlPullParserException("unexpected EOF");
        }
        content.setLength(0);
        while (ch != -1
                && (ch != '>' || content.length() <= 1
                        || content.charAt(content.length() - 1) != ']' || content
                        .charAt(content.length() - 2) != ']')) {
            content.append((char) ch);
            ch = read();
        }
        if (ch == -1) {
            throw new XmlPullParserException("unexpected EOF");
        }
        content.setLength(content.length() - 2);
    }

    private void skipComment() throws IOException, XmlPullParserException {
        // Consumes "<!--" and then everything up to and including "-->".
        for (int i = 0; i < 4; i++) {
            read();
        }
        // Counts consecutive dashes so that '>' ends the comment only after two or more; a '->' or
        // a lone '>' in the body does not.
        int dashes = 0;
        int ch = read();
        while (ch != -1 && (ch != '>' || dashes < 2)) {
            dashes = ch == '-' ? dashes + 1 : 0;
            ch = read();
        }
        if (ch == -1) {
            throw new XmlPullParserException("unexpected EOF");
        }
    }

    public int nextToken() {
        throw new RuntimeException("unsupported");
    }

    /**
     * Skips leading whitespace, then either reads a start or end tag into content or reports
     * END_DOCUMENT at end of input.
     */
    private void readTag() throws IOException, XmlPullParserException {
        int ch = read();
        while (isWhitespaceCharacter(ch) && ch != -1) {
            ch = read();
        }
        if (ch == -1) {
            // End of input between tags ends the document and resets depth.
            depth = 0;
            token = XmlPullParser.END_DOCUMENT;
        } else if (ch == '<') {
            token = XmlPullParser.START_TAG;
            degenerate = false;
            content.setLength(0);
            // For an end tag the '/' is consumed here, and depth is lowered later by next().
            if (peek() == '/') {
                token = XmlPullParser.END_TAG;
                read();
            } else {
                depth++;
            }
            // Collects the whole tag text, name plus any attributes, up to '/' or '>' outside quotes.
            int quote = 0;
            // quote holds the open quote char, or 0 when none is open. Only the matching char
            // closes it, so a ' inside "..." is plain text and a '/' or '>' inside a value does
            // not end the tag.
            while ((quote != 0 || (peek() != '/' && peek() != '>')) && ch != -1) {
                ch = read();
                content.append((char) ch);
                if (ch == quote) {
                    quote = 0;
                } else if (quote == 0 && (ch == '"' || ch == '\'')) {
                    quote = ch;
                }
            }
            if (ch == -1) {
                throw new XmlPullParserException("unexpected EOF");
            }
            // A '/' just before '>' marks an empty-element tag such as <br/>.
            if (peek() == '/') {
                degenerate = true;
                read();
            }
            read(); // '>'
            // Trailing whitespace, as in <a >, is trimmed so the quote test below sees the real
            // last char.
            while (content.length() > 0
                    && isWhitespaceCharacter(content.charAt(content.length() - 1))) {
                content.setLength(content.length() - 1);
            }
            // Attributes are parsed only when the tag text ends with a quote. The name is whatever
            // precedes the first whitespace, so `item id="7"` gives name "item" and attribute id=7.
            if (content.charAt(content.length() - 1) == '\''
                    || content.charAt(content.length() - 1) == '"') {
                String attributesString = content.toString();
                int pos = 0;
                while (!isWhitespaceCharacter(attributesString.charAt(pos))) {
                    pos++;
                }
                // Everything after that first whitespace goes to the attribute parser, and content
                // is then cut back to just the name.
                processAttributesOrNs(attributesString.substring(pos + 1));
                content.setLength(pos);
            }
            else {
                // A tag without quoted text has no attributes. Only a space is searched for here,
                // not a tab or newline, when cutting the name.
                attributes = null;
                int pos = content.toString().indexOf(" ");
                if (pos != -1) {
                    content.setLength(pos);
                }
            }
        }
    }

    /**
     * A null namespace or name skips that check. Tags report namespace "", so only null or ""
     * passes for namespace.
     */
    public void require(int type, String namespace, String name) throws XmlPullParserException {
        if (type != token
                || (namespace != null && !namespace.equals(getNamespace()))
                || (name != null && !name.equals(getName()))) {
            throw new XmlPullParserException("expected " + TYPES[type] + " '" + name + "', but was "
                    + TYPES[token] + " '" + getTextForType(token) + "'");
        }
    }

    private String getTextForType(int type) {
        if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_TAG) {
            return getName();
        } else if (type == XmlPullParser.TEXT) {
            return getText();
        }
        return null;
    }

    /**
     * Returns the text of an element that holds only text, or "" for an empty one, and leaves the
     * parser on its END_TAG. A nested element raises a RuntimeException rather than an
     * XmlPullParserException.
     */
    public String nextText() throws XmlPullParserException, IOException {
        if (token != XmlPullParser.START_TAG) {
            throw new RuntimeException("precondition (START_TAG) violated, "
                    + XmlPullParser.TYPES[token] + " [" + getTextForType(token) + "] instead");
        }
        next();
        String result = "";
        if (token == XmlPullParser.TEXT) {
            result = getText();
            next();
        }
        if (token != XmlPullParser.END_TAG) {
            throw new RuntimeException("END_TAG expected, found " + XmlPullParser.TYPES[token]
                    + " [" + getTextForType(token) + "] instead");
        }
        return result;
    }

    /**
     * Skips at most one TEXT event and then requires a tag. One TEXT covers the whole run of text
     * between tags here. END_DOCUMENT also fails this check.
     */
    public int nextTag() throws XmlPullParserException, IOException {
        next();
        if (token == XmlPullParser.TEXT) {
            next();
        }
        if (token != XmlPullParser.END_TAG && token != XmlPullParser.START_TAG) {
            throw new RuntimeException("unexpected type, found " + XmlPullParser.TYPES[token]
                    + " [" + getTextForType(token) + "] instead");
        }
        return token;
    }

    /**
     * Moves the unread chars to the front of buffer and fills the rest from the reader, so peek(p)
     * can look p chars ahead without losing unread input. For this to work, p must stay below the
     * buffer length of 64.
     */
    private void fillBuffer() throws IOException {
        if (remaining != 0) {
            System.arraycopy(buffer, bufferPos, buffer, 0, remaining);
            int read = reader.read(buffer, remaining, buffer.length - remaining);
            if (read != -1) {
                remaining += read;
            }
            else {
                remaining = -1;
            }
            bufferPos = 0;
        }
        else {
            bufferPos = 0;
            // With nothing left, the whole buffer is refilled, and a -1 from the reader marks end
            // of input.
            remaining = reader.read(buffer);
        }
        if (remaining == -1) {
            eof = true;
        }
    }

    /**
     * Once eof is set, every later read and peek returns -1 without touching the reader.
     */
    private int read() throws IOException {
        if (eof) {
            return -1;
        }
        if (remaining == 0) {
            fillBuffer();
            if (eof) {
                return -1;
            }
        }
        remaining--;
        return buffer[bufferPos++];
    }

    private int peek() throws IOException {
        return peek(0);
    }

    /**
     * p counts from the next unread char. The buffer is refilled only when fewer than p+1 chars
     * are waiting.
     */
    private int peek(int p) throws IOException {
        if (eof) {
            return -1;
        }
        if (remaining <= p) {
            fillBuffer();
            if (eof) {
                return -1;
            }
        }
        return buffer[bufferPos + p];
    }

    private boolean isWhitespaceCharacter(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    /**
     * A state machine over the text after the tag name. State 1 reads a name up to '='. State 4
     * skips spaces and counts quotes. State 2 reads a value up to the quote that opened it. State
     * 3 stores the pair and clears both buffers. nextState records where state 4 goes on its next
     * ordinary char. For a="1" b='2', the pairs a=1 and b=2 are added.
     */
    private void processAttributesOrNs(String value) {
        attributes = null;
        StringBuffer attrName = new StringBuffer();
        StringBuffer attrValue = new StringBuffer();
        int state = 1, nextState = 2, quotes = 0;
        char ch, quoteChar = '"';
        for (int i = 0; i < value.length(); i++) {
            ch = value.charAt(i);
            if (state == 4) {
                if (ch == ' ') {
                    continue;
                }
                else if (ch == '\'' || ch == '"') {
                    quotes++;
                    quoteChar = ch;
                    // A second quote straight after the first means an empty value such as a="";
                    // state 3 then stores it when the next char is seen.
                    if (quotes == 2) {
                        if (nextState == 2) {
                            state = 3;
                            nextState = 1;
                        }
                    }
                    continue;
                }
                else {
                    state = nextState;
                }
            }
            if (state == 1) {
                if (ch == '=') {
                    state = 4;
                    nextState = 2;
                }
                else {
                    attrName.append(ch);
                }
            }
            else if (state == 2) {
                if (ch == quoteChar) {
                    state = 3;
                    nextState = 1;
                }
                else {
                    attrValue.append(ch);
                }
            }
            if (state == 3) {
                state = 4;
                quotes = 0;
                addSingleAttribute(attrName.toString(), replaceEntities(attrValue));
                attrName.setLength(0);
                attrValue.setLength(0);
            }
        }
        // A name left over at the end, such as an empty value closing the tag, is still stored
        // with whatever value was collected.
        if (attrName.length() != 0) {
            addSingleAttribute(attrName.toString(), replaceEntities(attrValue));
        }
    }

    /**
     * Decodes numeric references and the five predefined entities; for example, &#65; and &#x41;
     * both give A. An unknown named entity is dropped together with its text up to ';'. A numeric
     * value is cast to a single char, and non-digit text throws NumberFormatException.
     */
    private String replaceEntities(StringBuffer value) {
        StringBuffer replaced = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            StringBuffer charBuf;
            if (value.charAt(i) == '&') {
                charBuf = new StringBuffer();
                // The charBuf text keeps the leading '&', hence the comparisons with "&amp" and
                // similar. The inner loop leaves i on ';', which the outer increment skips.
                if (i + 3 < value.length() && value.charAt(i + 1) == '#'
                                                  && value.charAt(i + 2) == 'x') { //hexadecimal character reference
                    i = i + 3;
                    while (i < value.length() && value.charAt(i) != ';') {
                        charBuf.append(value.charAt(i));
                        i++;
                    }
                    char c = (char) Integer.parseInt(charBuf.toString(), 16);
                    replaced.append(c);
                }
                else if (i + 2 < value.length() && value.charAt(i + 1) == '#') { //decimal character reference
                    i = i + 2;
                    while (i < value.length() && value.charAt(i) != ';') {
                        charBuf.append(value.charAt(i));
                        i++;
                    }
                    replaced.append((char) Integer.parseInt(charBuf.toString()));
                }
                else { //text entity;
                    while (i < value.length() && value.charAt(i) != ';') {
                        charBuf.append(value.charAt(i));
                        i++;
                    }
                    String entity = charBuf.toString();
                    if (entity.equals("&amp")) {
                        replaced.append('&');
                    }
                    else if (entity.equals("&lt")) {
                        replaced.append('<');
                    }
                    else if (entity.equals("&gt")) {
                        replaced.append('>');
                    }
                    else if (entity.equals("&apos")) {
                        replaced.append('\'');
                    }
                    else if (entity.equals("&quot")) {
                        replaced.append('"');
                    }
                }
            }
            else {
                replaced.append(value.charAt(i));
            }
        }
        return replaced.toString();
    }

    private void addSingleAttribute(String attrName, String attrValue) {
        // Whitespace around the name, such as a line break before it, is not part of it.
        attrName = attrName.trim();
        if (!attrName.equals("xmlns")) { // namespace declarations are ignored
            if (attributes == null) {
                attributes = new Vector();
            }
            // Attributes keep their order from the tag. Duplicate names are all stored, and lookup
            // by name returns the first.
            attributes.addElement(new TagAttribute(attrName, attrValue));
        }
    }
}
