package lansaza.android.app

/**
 * The home screen of shops whose menu type is "7": the same tabs as MainMenuTypeThree.
 */
class MainMenuTypeSeven : MainMenuTypeThree()
