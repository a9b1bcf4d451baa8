/*
 * Empty generic marker that ties a containing FieldValue type to a value type.
 */
package app.messenger;

public class ExtensionTypeHolder<ContainingType extends FieldValue, Type> {}
