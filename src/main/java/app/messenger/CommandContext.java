/*
 * Maps a status string from an answer to a constant and says whether it counts as success; the
 * lookup never returns null.
 */
package app.messenger;

/**
 * The status a Places web service answer carries ("status" in its JSON). OK and ZERO_RESULTS are
 * answers; the others say why the request failed.
 */
public enum CommandContext {
    OK,
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    NOT_FOUND,
    UNKNOWN_ERROR;

    public boolean isSuccess() {
        return this == OK || this == ZERO_RESULTS;
    }

    /** The status named in an answer; an unknown or missing name reads as UNKNOWN_ERROR. */
    public static CommandContext fromName(String name) {
        if (name != null) {
            for (CommandContext status : values()) {
                // The match is exact and case-sensitive, so "ok" falls through to UNKNOWN_ERROR.
                if (status.name().equals(name)) {
                    return status;
                }
            }
        }
        return UNKNOWN_ERROR;
    }
}
