package androidx.activity.result;

public class a_2 {
    /**
     * The two strings joined.
     */
    public static String h(String a, String b) {
        return a + b;
    }
}
