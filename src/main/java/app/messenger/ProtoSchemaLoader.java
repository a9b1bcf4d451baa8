/*
 * Supplies protobuf schemas: the lite one always, the full one only if its class can be loaded
 * reflectively when this class initializes.
 */
package app.messenger;

final class ProtoSchemaLoader {
  private static final Schema<?> LITE_SCHEMA = new LiteSchema();
  private static final Schema<?> FULL_SCHEMA = loadFullSchema();

  static Schema<?> getFullSchema() {
    if (FULL_SCHEMA == null) {
      throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
    }
    return FULL_SCHEMA;
  }

  static Schema<?> getLiteSchema() {
    return LITE_SCHEMA;
  }

  private static Schema<?> loadFullSchema() {
    try {
      final Class<?> clazz = Class.forName("com.google.protobuf.ExtensionSchemaFull");
      return (Schema<?>) clazz.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
