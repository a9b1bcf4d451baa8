/*
 * Mutable data holder on top of BaseItem for one message. It carries text, author and sender,
 * several time values, paging and scale, a count and a priority, and a list of attachments, plus a
 * block of fields filled from a LOGIN answer. Values go in and out only through plain accessors,
 * with no logic between them. Some fields serve double duty: getAuthKey and getNickName read the
 * body and author, so a login item reuses the message slots for those two values.
 */
package app.messenger;

import java.util.Vector;

public class MessageItem extends BaseItem {

  private String author;
  private String subject;
  private String body;
  private int kind;
  private String avatarUrl;
  /**
   * Both page and scale start at 1 rather than 0, so an item that never had them set still reports
   * 1.
   */
  private int page = 1;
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

  /**
   * Returns only what setSubjectText stored, because setSubject leaves the field as it is.
   */
  public String getSubject(){ return this.subject; }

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
   * The setter that actually writes subject; callers that need getSubject to return a value must
   * use this one.
   */
  public void setSubjectText(String subject) {
    this.subject = subject;
  }
  public String getAuthor() {
    return author;
  }
  public void setAuthor(String author){ this.author = author; }
  public void setScale(int sc) { this.scale = sc; }


  public void setTag(String tag) {
  }

  public void setFlags(String flags) {
  }

  public void setFlags(int flags) {
  }

  public void setSource(String source) {
  }

  /**
   * Returns the stored Vector itself, so changes made through it show up in this item; it is null
   * until setAttachments is called.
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
   * Declared below its accessors; Java allows this, and both fields start as null and 0.
   */
  private Vector<Attachment> attachments;
  private int position;

  /**
   * Keeps the caller's Vector by reference rather than copying it.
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
   * Name and size of one attachment, fixed at construction since neither field has a setter.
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

  /*
   * Fields of a LOGIN answer that have no generic slot above: the account's user name and login
   * id, the user list stamp, sex, own SIP number, phones, whether a password was set, the chat log
   * setting and the newest app version the server knows. The AUTHKEY is kept as body and the
   * nickname as author.
   */
  private String userName;
  private String loginId;
  /**
   * Kept as a long, like the other time fields of this class.
   */
  private long userListTime;
  private int sex;
  /**
   * Separate from author, which holds the nickname; setting one does not touch the other.
   */
  private String author2;
  private String mobilePhone;
  private String localPhone;
  /**
   * An int flag from the answer rather than a boolean, so any value the server sends is kept as
   * is.
   */
  private int passwordSet;
  private int newChatLog;
  private String latestVersion;

  public void setUserName(String userName) { this.userName = userName; }
  public String getUserName() { return userName; }
  /**
   * Stores loginId, which is read back through getLoginId rather than a getId.
   */
  public void setId(String loginId) { this.loginId = loginId; }
  public String getLoginId() { return loginId; }
  public void setUserListTime(long userListTime) { this.userListTime = userListTime; }
  public long getUserListTime() { return userListTime; }
  public void setSex(int sex) { this.sex = sex; }
  public int getSex() { return sex; }
  public void setAuthor2(String author2) { this.author2 = author2; }
  public String getAuthor2() { return author2; }
  public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
  public String getMobilePhone() { return mobilePhone; }
  public void setLocalPhone(String localPhone) { this.localPhone = localPhone; }
  public String getLocalPhone() { return localPhone; }
  public void setPasswordSet(int passwordSet) { this.passwordSet = passwordSet; }
  public int getPasswordSet() { return passwordSet; }
  public void setNewChatLog(int newChatLog) { this.newChatLog = newChatLog; }
  public int getNewChatLog() { return newChatLog; }
  /**
   * Writes latestVersion, not timeText; timeText is set only through setTimeText.
   */
  public void onTimeTextChanged(String latestVersion) { this.latestVersion = latestVersion; }
  public String getLatestVersion() { return latestVersion; }
  public String getAuthKey() { return getBody(); }
  public String getNickName() { return getAuthor(); }
}
