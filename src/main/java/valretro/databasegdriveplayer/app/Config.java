package valretro.databasegdriveplayer.app;

/**
 * Feature flags are strings compared with contentEquals, so only the exact text "1" turns one on;
 * "true", " 1" or any other value means off.
 */
public class Config {

    /*GENERAL*/
    public static String host = "https://www.appilix.com/app_web";
    static String purchaseKey = "YOUR_PURCHASE_KEY";
    static Boolean isDarkStatusBarIcon = true; //true for dark icon, false for bright icon

    /*SPLASH*/
    static String displaySplash = "0"; //set 1 to display splash screen, 0 to not display it
    static String splashTimeout = "2000"; // Delay timeout for showing splash screen (in milliseconds), IF IT IS ON/1. 1000 milliseconds = 1 second

    /*WEB*/
    static String canCacheResource = "1"; //set 1 to enable caching for app and 0 to disable

    /*LOADER*/
    static String loaderStyle = "loader_shimmer"; //loader_shimmer, loader_circle, loader_none
    static String displayProgress = "0"; //set 1 to display progress bar

}
