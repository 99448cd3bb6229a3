/**
 * Two static methods with empty bodies; calling either does nothing.
 */
public class Hooks {
        public static void startHook() {
                }

        public static void stopHook() {
                }
}
