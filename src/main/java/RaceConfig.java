/**
 * The race screen's set-up context, handed to RaceScreen.init. It carries no settings.
 */
public class RaceConfig {
}
