package app.messenger;

import java.util.Vector;

/**
 * Plain data holder for one message. Except for page and scale, which start at 1, every field
 * starts at its Java default until a setter runs.
 */
public class MessageItem extends BaseItem {

  private String author;
  private String subject;
  private String body;
  private int kind;
  private String avatarUrl;
  /**
   * Defaults to 1, so a new item reads as the first page.
   */
  private int page = 1;
  /**
   * Defaults to 1, so a new item carries a unit scale.
   */
  private int scale = 1;
  private String previewText;

  private long timestamp;
  private long sentTime;
  private long createdAt;
  private String timeText;

  private String sender;
  private int count;
  private int priority;
  private String ownerName;
  private String location;

  private String fileName;

  public void setCreatedAt(long createdAt){ this.createdAt = createdAt; }
  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }
  public int getPage() {
    return this.page;
  }
  public long getSentTime(){ return this.sentTime; }
  public void setKind(int kind){ this.kind = kind; }
  public void setTimestamp(long time){ this.timestamp = time; }
  public int getCount(){ return this.count; }
  public String getFileName(){ return this.fileName; }
  public void setFileName(String fileName){ this.fileName = fileName; }
  public long getCreatedAt(){ return this.createdAt; }
  public long getTimestamp(){ return this.timestamp; }
  public String getOwnerName() {
    return ownerName;
  }
  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }
  public int getScale(){ return this.scale; }
  public void setLocation(String location) {
    this.location = location;
  }
  public String getLocation() { return location; }
  public String getSender() {
    return this.sender;
  }
  public int getPriority(){ return this.priority; }
  public void setTimeText(String timeText){ this.timeText = timeText; }
  public String getAvatarUrl() {
    return avatarUrl;
  }

  public String getTimeText(){ return this.timeText; }

  public String getSubject(){ return this.subject; }

  /**
   * This method discards its argument, so getSubject keeps its old value; setSubjectText is the
   * setter that stores it.
   */
  public void setSubject(String subject) {

  }

  public void setSentTime(long sentTime){ this.sentTime = sentTime; }
  public void setCount(int count){ this.count = count; }
  public void setPreviewText(String previewText){ this.previewText = previewText; }
  public void setSender(String sender) {
    this.sender = sender;
  }
  public void setPriority(int priority){ this.priority = priority; }

  /**
   * Only this setter writes subject.
   */
  public void setSubjectText(String subject) {
    this.subject = subject;
  }
  public String getAuthor() {
    return author;
  }
  public void setAuthor(String author){ this.author = author; }
  public void setScale(int sc) { this.scale = sc; }


  /**
   * setTag, both setFlags overloads, setSource and both setReserved overloads accept a value and
   * store nothing, so no getter reflects what was passed.
   */
  public void setTag(String tag) {
  }

  public void setFlags(String flags) {
  }

  public void setFlags(int flags) {
  }

  public void setSource(String source) {
  }

  /**
   * Returns the stored reference itself, or null when setAttachments was never called, so a
   * caller's changes to the vector affect this item.
   */
  public Vector<Attachment> getAttachments() {
    return attachments;
  }

  public int getKind() {
    return kind;
  }

  public int getPosition() {
    return position;
  }

  public void setPage(int page) {
    this.page = page;
  }

  /**
   * Declared after their getters; field order has no effect on behaviour.
   */
  private Vector<Attachment> attachments;
  private int position;

  /**
   * Keeps the caller's vector as given, with no copy, so later changes by the caller show up here.
   */
  public void setAttachments(Vector<Attachment> atts) {
    this.attachments = atts;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getBody(){ return this.body; }

  public void setPosition(int position) {
    this.position = position;
  }
  public String getPreviewText() {
    return this.previewText;
  }

  /**
   * Name and size are fixed once constructed.
   */
  public static class Attachment {
    private String name;
    private int size;

    public Attachment(String name, int size) {
      this.name = name;
      this.size = size;
    }

    public String getName() {
      return name;
    }

    public int getSize() {
      return size;
    }
  }

  public void setReserved(int reserved) {

  }

  public void setReserved(String reserved) {

  }
}
