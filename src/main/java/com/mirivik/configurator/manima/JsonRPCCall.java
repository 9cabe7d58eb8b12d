package com.mirivik.configurator.manima;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One JSON-RPC request, serialised with JsonGenerator.getGson():
 * {"jsonrpc":"2.0","method":"getMappingPorts","params":{"Port":1},"id":301}
 * The id starts as the command id and is replaced by the packet id when sent.
 */
public class JsonRPCCall {
    private final String jsonrpc = "2.0";
    private final String method;
    private Map<String, Object> params;
    private int id;

    JsonRPCCall(int id, String method) {
        this.id = id;
        this.method = method;
    }

    public void addParam(String name, Object value) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(name, value);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
