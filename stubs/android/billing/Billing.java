package billing;

/**
 * Stand-in for a payment service, none of which is served here: every purchase answers unpaid.
 */
public class Billing {

    public static boolean purchase(String pack) {
        return false;
    }
}
