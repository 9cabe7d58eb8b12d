/*
 * Stand-in device (not part of the program): an error reply {code, message, data}.
 */
package standin;

class RpcError extends Exception {
    final int code;
    final String data;

    RpcError(int code, String message, String data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    static RpcError badParams(String data) {
        return new RpcError(-32602, "Invalid params", data);
    }
}
