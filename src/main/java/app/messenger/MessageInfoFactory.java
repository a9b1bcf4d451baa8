/*
 * Pairs a capability check with creation of a MessageInfo for a class.
 */
package app.messenger;

interface MessageInfoFactory {

    boolean supports(Class<?> cls);

    MessageInfo create(Class<?> cls);

}
