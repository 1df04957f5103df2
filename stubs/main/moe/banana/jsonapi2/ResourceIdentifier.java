/*
 * Stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), which no registry serves: the
 * members the virtual-key SDK calls, on Moshi.
 */
package moe.banana.jsonapi2;

/**
 * The "type" and "id" of a JSON:API resource. Transient, so Moshi leaves them out of the
 * attributes.
 */
public class ResourceIdentifier {
    transient String type;
    transient String id;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
