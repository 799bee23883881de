// Stand-in for the PayTM payment gateway (billing; not used): records each attempted transaction and answers unpaid unless a test replaces answer.
package com.paytm.pgsdk;

import java.util.ArrayList;
import java.util.List;

public final class PaymentGateway {
    public interface Answer {
        boolean pay(String orderId, String amount, String email, String phone);
    }

    /** Each attempted transaction as {orderId, amount, email, phone}, in order. */
    public static final List<String[]> transactions = new ArrayList<String[]>();

    public static Answer answer = new Answer() {
        @Override
        public boolean pay(String orderId, String amount, String email, String phone) {
            return false;
        }
    };

    public static boolean startTransaction(String orderId, String amount, String email, String phone) {
        transactions.add(new String[]{orderId, amount, email, phone});
        return answer.pay(orderId, amount, email, phone);
    }
}
