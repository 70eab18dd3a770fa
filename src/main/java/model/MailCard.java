/*
 * Immutable value object. All fields are final and set only by the constructor, so changing a read
 * or deleted mark means building a new card.
 */
package model;

/**
 * One row of the message list. A message is two cards: the sender (type 0) and the subject with
 * its date, message number, body and content type (type 1). read and deleted are the reader's
 * marks, sent to the server at the next sync.
 */
public class MailCard {
    private final String text;
    private final String date;
    /**
     * MessageAdapter uses this as the view type: 0 inflates the sender row, and any other value
     * inflates the subject row.
     */
    private final int type;
    private final String messageNumber;
    /**
     * Body and content type are carried on the subject card so the reader can open a message from
     * the list without fetching it again.
     */
    private final String body;
    private final String contentType;
    private final boolean read;
    private final boolean deleted;

    public MailCard(String text, String date, int type, String messageNumber, String body,
                    String contentType, boolean read, boolean deleted) {
        this.text = text;
        this.date = date;
        this.type = type;
        this.messageNumber = messageNumber;
        this.body = body;
        this.contentType = contentType;
        this.read = read;
        this.deleted = deleted;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public String getMessageNumber() {
        return messageNumber;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
