package app.messenger;

/**
 * Something an ItemFilter is asked about.
 */
interface Candidate {
}
