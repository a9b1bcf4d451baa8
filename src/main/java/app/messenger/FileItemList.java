/*
 * Vector of Message2 items adding no members; each operation is synchronized by Vector.
 */
package app.messenger;

import com.miraria.globalmessenger.provider.Message2;

import java.util.Vector;

public class FileItemList extends Vector<Message2> {
}
