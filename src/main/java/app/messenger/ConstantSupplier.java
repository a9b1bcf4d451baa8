/*
 * Wraps one fixed value as a supplier that returns it on every get call. Two instances are equal
 * when their values are equal or both null, and the hash code and text form come from that value.
 */
package app.messenger;

import java.io.Serializable;
import java.util.Arrays;

final class ConstantSupplier<T> implements Supplier<T>, Serializable {
   private final T instance;

   ConstantSupplier(T instance) {
      this.instance = instance;
   }

   public final T get() {
      return this.instance;
   }

   public final boolean equals(Object obj) {
      if (obj instanceof ConstantSupplier) {
         ConstantSupplier that = (ConstantSupplier) obj;
         return this.instance == that.instance || this.instance != null && this.instance.equals(that.instance);
      }
      else {
         return false;
      }
   }

   public final int hashCode() {
      return Arrays.hashCode(new Object[]{this.instance});
   }

   public final String toString() {
      String value = String.valueOf(this.instance);
      // The capacity of 22 covers the 21-character prefix plus the closing parenthesis, so a null
      // value renders as Suppliers.ofInstance(null).
      return (new StringBuilder(22 + String.valueOf(value).length())).append("Suppliers.ofInstance(").append(value).append(")").toString();
   }
}
