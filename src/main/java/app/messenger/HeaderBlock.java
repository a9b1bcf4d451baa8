/*
 * Keeps an unchangeable copy of one frame's headers in the order they arrived, and finds a value
 * by its exact, case-sensitive decoded name.
 */
package app.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/**
 * The headers of one received header frame, in the order they arrived.
 */
final class HeaderBlock {
    private final List<Header2> headers;

    HeaderBlock(List<Header2> headers) {
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show up here.
        this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
    }

    int size() {
        return headers.size();
    }

    Header2 get(int index) {
        return headers.get(index);
    }

    /** The value of the first header with the name, or null. */
    String value(String name) {
        // A linear scan, so when a name repeats, only the first header's value is returned.
        for (Header2 header : headers) {
            if (header.name.utf8().equals(name)) {
                return header.value.utf8();
            }
        }
        return null;
    }
}
