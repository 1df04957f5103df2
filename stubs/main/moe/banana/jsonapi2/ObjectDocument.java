/*
 * Stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), which no registry serves: the
 * members the virtual-key SDK calls, on Moshi.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON:API document whose primary data is one resource (or null), with its errors.
 */
public class ObjectDocument<T extends ResourceIdentifier> {
    T data;
    final List<Error> errors = new ArrayList<>();

    public boolean hasData() {
        return data != null;
    }

    public T get() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
