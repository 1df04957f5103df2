/*
 * Stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), which no registry serves: the
 * members the virtual-key SDK calls, on Moshi.
 */
package moe.banana.jsonapi2;

/**
 * One entry of a JSON:API document's "errors".
 */
public class Error {
    String code;
    String detail;

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
