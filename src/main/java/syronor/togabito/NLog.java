/*
 * Logging facade with the call shape of Android's Log; every method body is empty, so calls
 * produce no output.
 */
package syronor.togabito;

public class NLog {
    
    private static final String TAG = "NovelGameLog";
    
    public static void printStackTrace(Exception e){
    }

    public static void d(String tag, String msg){
    }
    
    public static void e(String tag, String msg){
    }
    
    public static void i(String tag, String msg){
    }
    
    public static void v(String tag, String msg){
    }
}
