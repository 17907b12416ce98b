/*
 * Builds a request parameter table that starts with the action name under e_action and a generated
 * correlation id under e_cid. putParam returns the table, so puts can be chained.
 */
package unnamed;

import java.util.Hashtable;

public final class ApiParams extends Hashtable {

    private static long counter;

    public ApiParams(final String name) {
        putParam("e_action", name);
        putParam("e_cid", generateCid());
    }

    public final ApiParams putParam(final String name, final Object value) {
        super.put(name, value);
        return this;
    }

    public final String getCorrelationId() {
        return (String) get("e_cid");
    }

    public final String getName() {
        return (String) get("e_action");
    }

    private static String generateCid() {
        return Utils.randomId() + "-" + counter++;
    }

}
