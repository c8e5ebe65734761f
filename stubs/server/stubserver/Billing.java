// Stand-in replacement of the app's server, billing endpoints: it answers unpaid (plans are listed, no subscription is ever made).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Billing {
    static JsonObject handle(String ep) {
        switch (ep) {
            case "createToken":
                return Api.res(200, "", "token", "unpaid-stand-in");
            case "getplan":
                JsonArray plans = new JsonArray();
                plans.add(Api.o("id", "monthly", "name", "Monthly", "price", "9.99", "billingFrequency", 1, "description", "Full access, billed monthly", "currencyIsoCode", "USD"));
                plans.add(Api.o("id", "yearly", "name", "Yearly", "price", "99.00", "billingFrequency", 12, "description", "Full access, billed yearly", "currencyIsoCode", "USD"));
                return Api.res(200, "", "PlanDetails", plans);
            case "customerdetail":
                return Api.res(200, "", "SubscriptionDetails", new JsonArray());
            case "customersubscription":
                return Api.res(402, "Payments are not available on this server; no subscription was made");
            case "cancelsubscription":
                return Api.res(404, "No active subscription");
        }
        return null;
    }
}
