/*
 * Holds a memo's title and content as a list item built on BaseItem.
 */
package app.messenger;

public class MemoMessage extends BaseItem {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
