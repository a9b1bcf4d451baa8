/*
 * Holds one ContactList.Item result on top of BaseItem through a plain getter and setter.
 */
package app.messenger;

public class ResultHolder2 extends BaseItem {
    
    private ContactList.Item result;

	public ContactList.Item getResult() {
		return result;
	}

	public void setResult(ContactList.Item result) {
		this.result = result;
	}

}
