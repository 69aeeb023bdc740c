/*
 * Checks that an IabException made from a code and a message keeps a result carrying that message
 * and reports it as its own message.
 */
package net.sylerix.ch_full.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IabExceptionTest {
  @Test
  public void carriesItsResultWhoseMessageBecomesTheExceptionMessage() {
    IabException e = new IabException(3, "Billing service unavailable on device.");
    assertEquals("Billing service unavailable on device.", e.getResult().getMessage());
    assertEquals("Billing service unavailable on device.", e.getMessage());
  }
}
