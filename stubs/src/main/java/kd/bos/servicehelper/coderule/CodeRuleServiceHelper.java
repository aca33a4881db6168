// Stand-in for the host platform's coding rules: numbers "<ENTITY>-<6-digit sequence>", one sequence per
// entity, skipping numbers that a record of the entity already has as "number" or "billno".
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The obj and orgId arguments are ignored and no coding rule is read, while the platform
     * builds the number from the rule configured for the entity.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        AtomicLong sequence = SEQUENCES.computeIfAbsent(entity, e -> new AtomicLong());
        while (true) {
            String number = String.format("%s-%06d", entity.toUpperCase(), sequence.incrementAndGet());
            QFilter used = new QFilter("number", "=", number).or("billno", "=", number);
            if (QueryEngine.records(entity, used.toArray()).isEmpty()) {
                return number;
            }
        }
    }
}
