/*
 * Builds a Node from an Input tracking a position, size and Request2 state.
 */
package app.messenger;

import java.io.IOException;

public interface Parser {
  Node parse(Input input) throws IOException;

  interface Input {
    Request2 getState();
    int next();
    int position();
    int size();
    Node apply(Request2 parent) throws IOException;
  }
}
