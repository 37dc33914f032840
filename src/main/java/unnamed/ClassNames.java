package unnamed;

// Small static tables: probed class names and the actor speed tables.
public final class ClassNames {

   // Classes SaveManager.verifyHooks probes with Class.forName (none here).
   public static final String[] names = {};

   // Move speed in px per tick, by speed code (divides the 16-px tile).
   public static final byte[] speedTable = {1, 2, 4, 8, 16};

   // Ticks per animation frame, by speed code.
   public static final byte[] frameCountTable = {6, 4, 3, 2, 1};
}
