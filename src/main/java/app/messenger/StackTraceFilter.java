/*
 * A one-method interface that maps an array of stack trace elements to the elements that remain.
 */
package app.messenger;

/**
 * Shortens a stack trace; returns the elements to keep.
 */
interface StackTraceFilter {
    StackTraceElement[] filter(StackTraceElement[] elements);
}
