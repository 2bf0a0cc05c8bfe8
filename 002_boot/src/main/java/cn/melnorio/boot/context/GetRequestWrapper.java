/*
 * Request wrapper that keeps its own mutable copy of the parameter map, taken when the wrapper is
 * built. Every parameter read is answered from that copy. clearParameters and addParameter
 * therefore change what later readers see without touching the wrapped request.
 */
package cn.melnorio.boot.context;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 参数可修改的GET请求
 * <p>
 * Starts with the request's parameters; SecurityApiInterceptor replaces them with the decrypted
 * ones before the controller binds them.
 */
public class GetRequestWrapper extends HttpServletRequestWrapper {

    /**
     * LinkedHashMap keeps insertion order, which getParameterNames and getParameterMap then
     * follow.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<>();

    public GetRequestWrapper(HttpServletRequest request) {
        super(request);
        parameters.putAll(request.getParameterMap());
    }

    public void clearParameters() {
        parameters.clear();
    }

    public void addParameter(String name, String value) {
        // Replaces any earlier values under the name with this single value; repeated names are
        // not appended.
        parameters.put(name, new String[]{value});
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // The first value is returned, or null when the name is absent or maps to an empty array.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Read-only view: callers see later changes to the parameters but cannot change the map
        // themselves.
        return Collections.unmodifiableMap(parameters);
    }
}
