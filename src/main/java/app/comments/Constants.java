/*
 * Holds one shared instance and a debug flag that is copied once from DebugFlags when the class
 * loads.
 */
package app.comments;

import core.DebugFlags;

public final class Constants {
   public static final Constants INSTANCE = new Constants();
   public static final boolean debug;

   private Constants() {
   }

   static {
      debug = DebugFlags.debug;
   }
}
