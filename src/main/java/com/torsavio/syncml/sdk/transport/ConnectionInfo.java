package com.torsavio.syncml.sdk.transport;

/**
 * What a {@link Transport} needs to reach the server: the URL and the content type of the
 * messages. The moved flag is set when the server has sent the client to another URL.
 */
public class ConnectionInfo {

    private String url;

    private String encoding;

    private boolean moved;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the content type of the messages, for example "application/vnd.syncml+wbxml".
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }
}
