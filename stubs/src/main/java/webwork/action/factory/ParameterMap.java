// Stand-in for Webwork 1's ParameterMap (the plug-in's host), written for this project from its callers: the request
// parameters by name.
package webwork.action.factory;

import java.util.HashMap;
import java.util.Map;

public class ParameterMap extends HashMap<String, Object> {
    public ParameterMap(Map<String, ?> parameters) {
        super(parameters);
    }
}
