/*
 * Background loader whose load step returns the keyword list that KeywordStore loads for the
 * loader's context.
 */
package app.messenger;

import android.content.Context;

import java.util.List;

public class ContextListLoader<E> extends BaseLoader {
	public ContextListLoader(Context context) {
        super(context);
    }

	@Override
	public List loadInBackground() {
		return KeywordStore.getInstance().loadKeywords(getContext());
	}
}
