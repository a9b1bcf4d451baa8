/*
 * Self-typed unit class whose only member is the BigDecimal constant one million.
 */
package app.messenger;

import java.math.BigDecimal;

public class MillionUnit extends SelfTyped<MillionUnit>{
    static final BigDecimal MILLION = BigDecimal.valueOf(1000000L);

}
