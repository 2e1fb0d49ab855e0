/*
 * Lazily created singleton holding a map from type string to FieldPolicy. getTool returns the
 * stored policy, or null when the type has no entry.
 */
package gesture.registry;

import gesture.action.FieldPolicy;

import java.util.HashMap;
import java.util.Map;

public class PolicyManager {
    private static PolicyManager instance;
    private Map<String, FieldPolicy> tools = new HashMap<>();

    private PolicyManager() {
    }

    public static PolicyManager getInstance() {
        if (instance == null) {
            // Double-checked creation: the lock is taken only while no instance exists, and the
            // check is repeated inside it.
            synchronized (PolicyManager.class) {
                if (instance == null) {
                    instance = new PolicyManager();
                }
            }
        }
        return instance;
    }

    public FieldPolicy getTool(String type) {
        if(tools.containsKey(type)) {
            return tools.get(type);
        }
        return null;
    }
}
