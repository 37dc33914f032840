package unnamed;

import javax.microedition.midlet.MIDlet;

// Stand-in for the handset's SMS billing service (not rebuilt here).
// It sends nothing and answers unpaid; only a test's own call to
// setPaid makes it pay.
public final class Loader {
   private static boolean paid = false;

   private Loader() {
   }

   // The real service binds to the MIDlet; nothing is needed here.
   static void initialize(MIDlet m) {
   }

   static boolean isInitialized() {
      return false;
   }

   // No message is sent; the answer is the test switch (unpaid by default).
   static boolean purchase(int amount, int code) {
      return paid;
   }

   // For tests only.
   static void setPaid(boolean value) {
      paid = value;
   }
}
